package com.obnodor.rad.ui.swing.impl.control;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import com.obnodor.rad.ui.swing.impl.SwingComponent;

import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.ui.control.IChart;

/**
 * The Swing implementation of {@link IChart}: paints the rows of a data book as lines, areas, bars,
 * horizontal bars or a pie, with the x values from one column and a series for each y column.
 */
public class SwingChart extends SwingComponent<SwingChart.ChartPanel> implements IChart
{
	/** the colors of the series. */
	private static final Color[] COLORS = {new Color(0x3366cc), new Color(0xdc3912), new Color(0xff9900), new Color(0x109618),
										   new Color(0x990099), new Color(0x0099c6), new Color(0xdd4477), new Color(0x66aa00)};

	/** the data book. */
	private IDataBook dataBook;

	/** the chart style. */
	private int chartStyle = STYLE_LINES;

	/** the title. */
	private String title;

	/** the x axis title. */
	private String xAxisTitle;

	/** the y axis title. */
	private String yAxisTitle;

	/** the x column. */
	private String xColumnName;

	/** the y columns. */
	private String[] yColumnNames = new String[0];

	/**
	 * Creates a chart.
	 */
	public SwingChart()
	{
		super(new ChartPanel());

		resource.chart = this;
	}

	/** {@inheritDoc} */
	public IDataBook getDataBook()
	{
		return dataBook;
	}

	/** {@inheritDoc} */
	public void setDataBook(IDataBook pDataBook)
	{
		if (dataBook != null)
		{
			dataBook.removeControl(this);
		}

		dataBook = pDataBook;

		if (dataBook != null)
		{
			dataBook.addControl(this);
		}

		notifyRepaint();
	}

	/** {@inheritDoc} */
	public void notifyRepaint()
	{
		SwingUtilities.invokeLater(resource::repaint);
	}

	/** {@inheritDoc} */
	public void saveEditing()
	{
		// a chart does not edit
	}

	/** {@inheritDoc} */
	public void cancelEditing()
	{
		// a chart does not edit
	}

	/** {@inheritDoc} */
	public int getChartStyle()
	{
		return chartStyle;
	}

	/** {@inheritDoc} */
	public void setChartStyle(int pChartStyle)
	{
		chartStyle = pChartStyle;
		resource.repaint();
	}

	/** {@inheritDoc} */
	public String getTitle()
	{
		return title;
	}

	/** {@inheritDoc} */
	public void setTitle(String pTitle)
	{
		title = pTitle;
		resource.repaint();
	}

	/** {@inheritDoc} */
	public String getXAxisTitle()
	{
		return xAxisTitle;
	}

	/** {@inheritDoc} */
	public void setXAxisTitle(String pXAxisTitle)
	{
		xAxisTitle = pXAxisTitle;
		resource.repaint();
	}

	/** {@inheritDoc} */
	public String getYAxisTitle()
	{
		return yAxisTitle;
	}

	/** {@inheritDoc} */
	public void setYAxisTitle(String pYAxisTitle)
	{
		yAxisTitle = pYAxisTitle;
		resource.repaint();
	}

	/** {@inheritDoc} */
	public String getXColumnName()
	{
		return xColumnName;
	}

	/** {@inheritDoc} */
	public void setXColumnName(String pXColumnName)
	{
		xColumnName = pXColumnName;
		resource.repaint();
	}

	/** {@inheritDoc} */
	public String[] getYColumnNames()
	{
		return yColumnNames.clone();
	}

	/** {@inheritDoc} */
	public void setYColumnNames(String[] pYColumnNames)
	{
		yColumnNames = pYColumnNames == null ? new String[0] : pYColumnNames.clone();
		resource.repaint();
	}

	/**
	 * Reads the labels and values of the rows.
	 *
	 * @param pLabels the list for the x labels
	 * @return the values per series and row
	 */
	double[][] readValues(List<String> pLabels)
	{
		List<double[]> rows = new ArrayList<double[]>();

		try
		{
			if (dataBook != null && dataBook.isOpen())
			{
				for (int i = 0, count = dataBook.getRowCount(); i < count; i++)
				{
					IDataRow row = dataBook.getDataRow(i);

					double[] values = new double[yColumnNames.length];

					for (int s = 0; s < yColumnNames.length; s++)
					{
						Object value = row.getValue(yColumnNames[s]);

						values[s] = value instanceof Number ? ((Number)value).doubleValue() : 0;
					}

					pLabels.add(xColumnName == null ? String.valueOf(i + 1) : row.getValueAsString(xColumnName));
					rows.add(values);
				}
			}
		}
		catch (ModelException me)
		{
			// the rows read so far are shown
		}

		double[][] series = new double[yColumnNames.length][rows.size()];

		for (int r = 0; r < rows.size(); r++)
		{
			for (int s = 0; s < yColumnNames.length; s++)
			{
				series[s][r] = rows.get(r)[s];
			}
		}

		return series;
	}

	/**
	 * The component that paints the chart.
	 */
	public static final class ChartPanel extends JComponent
	{
		/** the chart. */
		private SwingChart chart;

		/**
		 * Creates the panel.
		 */
		ChartPanel()
		{
			setPreferredSize(new Dimension(300, 200));
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void paintComponent(Graphics pGraphics)
		{
			Graphics2D g = (Graphics2D)pGraphics.create();

			try
			{
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

				if (isOpaque())
				{
					g.setColor(getBackground());
					g.fillRect(0, 0, getWidth(), getHeight());
				}

				paintChart(g);
			}
			finally
			{
				g.dispose();
			}
		}

		/**
		 * Paints the chart.
		 *
		 * @param pGraphics the graphics
		 */
		private void paintChart(Graphics2D pGraphics)
		{
			List<String> labels = new ArrayList<String>();
			double[][] series = chart.readValues(labels);

			FontMetrics fm = pGraphics.getFontMetrics();

			int top = 5;

			pGraphics.setColor(getForeground());

			if (chart.title != null)
			{
				pGraphics.drawString(chart.title, (getWidth() - fm.stringWidth(chart.title)) / 2, top + fm.getAscent());
				top += fm.getHeight() + 5;
			}

			int left = 40;
			int bottom = getHeight() - fm.getHeight() - 10 - (chart.xAxisTitle != null ? fm.getHeight() : 0);
			int right = getWidth() - 10;

			if (chart.xAxisTitle != null)
			{
				pGraphics.drawString(chart.xAxisTitle, (left + right - fm.stringWidth(chart.xAxisTitle)) / 2, getHeight() - 5);
			}
			if (chart.yAxisTitle != null)
			{
				pGraphics.drawString(chart.yAxisTitle, 5, top + fm.getAscent());
				top += fm.getHeight();
			}

			int rows = labels.size();

			if (rows == 0 || series.length == 0 || right <= left || bottom <= top)
			{
				return;
			}

			if (chart.chartStyle == STYLE_PIE)
			{
				paintPie(pGraphics, series[0], left, top, right, bottom);
				return;
			}

			double max = 0;
			double min = 0;

			for (double[] values : series)
			{
				for (double value : values)
				{
					max = Math.max(max, value);
					min = Math.min(min, value);
				}
			}

			if (max == min)
			{
				max = min + 1;
			}

			pGraphics.setColor(Color.GRAY);
			pGraphics.drawLine(left, top, left, bottom);
			pGraphics.drawLine(left, bottom, right, bottom);

			boolean horizontal = chart.chartStyle == STYLE_HBARS;

			for (int s = 0; s < series.length; s++)
			{
				pGraphics.setColor(COLORS[s % COLORS.length]);

				int prevX = -1;
				int prevY = -1;

				for (int r = 0; r < rows; r++)
				{
					double value = series[s][r];

					if (horizontal)
					{
						int slot = (bottom - top) / rows;
						int barHeight = Math.max(1, slot / (series.length + 1));
						int y = top + r * slot + s * barHeight;
						int width = (int)((value - min) / (max - min) * (right - left));

						pGraphics.fillRect(left, y, width, barHeight);
					}
					else
					{
						int slot = (right - left) / rows;
						int x = left + r * slot + slot / 2;
						int y = bottom - (int)((value - min) / (max - min) * (bottom - top));

						if (chart.chartStyle == STYLE_BARS)
						{
							int barWidth = Math.max(1, slot / (series.length + 1));

							pGraphics.fillRect(left + r * slot + s * barWidth, y, barWidth, bottom - y);
						}
						else
						{
							if (prevX >= 0)
							{
								if (chart.chartStyle == STYLE_AREA)
								{
									pGraphics.fillPolygon(new int[] {prevX, x, x, prevX}, new int[] {prevY, y, bottom, bottom}, 4);
								}
								else
								{
									pGraphics.setStroke(new BasicStroke(2));
									pGraphics.drawLine(prevX, prevY, x, y);
								}
							}

							prevX = x;
							prevY = y;
						}
					}
				}
			}

			pGraphics.setColor(getForeground());

			if (!horizontal)
			{
				int slot = (right - left) / rows;

				for (int r = 0; r < rows; r++)
				{
					String label = labels.get(r) == null ? "" : labels.get(r);

					pGraphics.drawString(label, left + r * slot + (slot - fm.stringWidth(label)) / 2, bottom + fm.getAscent() + 2);
				}
			}
		}

		/**
		 * Paints a pie of the values.
		 *
		 * @param pGraphics the graphics
		 * @param pValues the values
		 * @param pLeft the left border
		 * @param pTop the top border
		 * @param pRight the right border
		 * @param pBottom the bottom border
		 */
		private void paintPie(Graphics2D pGraphics, double[] pValues, int pLeft, int pTop, int pRight, int pBottom)
		{
			double sum = 0;

			for (double value : pValues)
			{
				sum += Math.abs(value);
			}

			if (sum == 0)
			{
				return;
			}

			int size = Math.min(pRight - pLeft, pBottom - pTop);
			int x = pLeft + (pRight - pLeft - size) / 2;
			int y = pTop + (pBottom - pTop - size) / 2;

			double angle = 90;

			for (int i = 0; i < pValues.length; i++)
			{
				double extent = Math.abs(pValues[i]) / sum * 360;

				pGraphics.setColor(COLORS[i % COLORS.length]);
				pGraphics.fillArc(x, y, size, size, (int)Math.round(angle), (int)Math.round(-extent));

				angle -= extent;
			}
		}
	}
}
