package com.obnodor.rad.ui.vaadin.impl.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.obnodor.rad.ui.vaadin.impl.VaadinComponent;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Label;

import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.ui.control.IChart;

/**
 * The Vaadin implementation of {@link IChart}: a Vaadin {@link Label} that shows the rows of a data book as
 * an SVG picture of lines, areas, bars, horizontal bars or a pie, with the x values from one column and a
 * series for each y column. Each change of the book draws the picture anew.
 */
public class VaadinChart extends VaadinComponent<Label> implements IChart
{
	/** the colors of the series. */
	private static final String[] COLORS = {"#3366cc", "#dc3912", "#ff9900", "#109618", "#990099", "#0099c6", "#dd4477", "#66aa00"};

	/** the width of the picture. */
	private static final int WIDTH = 400;

	/** the height of the picture. */
	private static final int HEIGHT = 300;

	/** the data book. */
	private IDataBook dataBook;

	/** the chart style. */
	private int chartStyle = STYLE_LINES;

	/** the title. */
	private String title;

	/** the title of the x axis. */
	private String xAxisTitle;

	/** the title of the y axis. */
	private String yAxisTitle;

	/** the column of the x values. */
	private String xColumnName;

	/** the columns of the y values. */
	private String[] yColumnNames = new String[0];

	/**
	 * Creates a new chart.
	 */
	public VaadinChart()
	{
		super(new Label("", ContentMode.HTML));

		resource.addStyleName("jvxchart");

		notifyRepaint();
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
	public int getChartStyle()
	{
		return chartStyle;
	}

	/** {@inheritDoc} */
	public void setChartStyle(int pChartStyle)
	{
		chartStyle = pChartStyle;
		notifyRepaint();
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
		notifyRepaint();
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
		notifyRepaint();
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
		notifyRepaint();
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
		notifyRepaint();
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
		notifyRepaint();
	}

	/**
	 * A chart does not edit: there is nothing to save.
	 */
	public void saveEditing()
	{
		// a chart does not edit
	}

	/**
	 * A chart does not edit: there is nothing to cancel.
	 */
	public void cancelEditing()
	{
		// a chart does not edit
	}

	/**
	 * Draws the rows of the data book anew.
	 */
	public void notifyRepaint()
	{
		resource.setValue(toSvg());
	}

	/**
	 * Escapes a text for XML.
	 *
	 * @param pText the text
	 * @return the escaped text
	 */
	private static String escape(String pText)
	{
		return pText == null ? "" : pText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Formats a coordinate.
	 *
	 * @param pValue the coordinate
	 * @return the text
	 */
	private static String num(double pValue)
	{
		return String.format(Locale.ROOT, "%.1f", Double.valueOf(pValue));
	}

	/**
	 * Reads the labels and values of the rows.
	 *
	 * @param pLabels the list for the x labels
	 * @return the values per series and row
	 */
	private double[][] readValues(List<String> pLabels)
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
	 * Draws the chart as SVG.
	 *
	 * @return the SVG text
	 */
	String toSvg()
	{
		List<String> labels = new ArrayList<String>();
		double[][] series = readValues(labels);

		StringBuilder svg = new StringBuilder();

		svg.append("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 " + WIDTH + " " + HEIGHT + "\" width=\"100%\" height=\"100%\">");

		int top = 5;

		if (title != null)
		{
			svg.append("<text x=\"" + WIDTH / 2 + "\" y=\"20\" text-anchor=\"middle\">" + escape(title) + "</text>");
			top += 20;
		}

		int left = 40;
		int bottom = HEIGHT - 20 - (xAxisTitle != null ? 15 : 0);
		int right = WIDTH - 10;

		if (xAxisTitle != null)
		{
			svg.append("<text x=\"" + (left + right) / 2 + "\" y=\"" + (HEIGHT - 5) + "\" text-anchor=\"middle\">" + escape(xAxisTitle) + "</text>");
		}

		if (yAxisTitle != null)
		{
			svg.append("<text x=\"5\" y=\"" + (top + 12) + "\">" + escape(yAxisTitle) + "</text>");
			top += 15;
		}

		int rows = labels.size();

		if (rows > 0 && series.length > 0)
		{
			if (chartStyle == STYLE_PIE)
			{
				appendPie(svg, series[0], labels, left, top, right, bottom);
			}
			else
			{
				appendSeries(svg, series, labels, left, top, right, bottom);
			}
		}

		return svg.append("</svg>").toString();
	}

	/**
	 * Draws the axes and the series as lines, areas, bars or horizontal bars.
	 *
	 * @param pSvg the SVG text
	 * @param pSeries the values per series and row
	 * @param pLabels the x labels
	 * @param pLeft the left border
	 * @param pTop the top border
	 * @param pRight the right border
	 * @param pBottom the bottom border
	 */
	private void appendSeries(StringBuilder pSvg, double[][] pSeries, List<String> pLabels, int pLeft, int pTop, int pRight, int pBottom)
	{
		int rows = pLabels.size();

		double max = 0;
		double min = 0;

		for (double[] values : pSeries)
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

		pSvg.append("<path d=\"M" + pLeft + " " + pTop + " V" + pBottom + " H" + pRight + "\" stroke=\"gray\" fill=\"none\"/>");

		boolean horizontal = chartStyle == STYLE_HBARS;

		double slot = (double)((horizontal ? pBottom - pTop : pRight - pLeft)) / rows;
		double bar = slot / (pSeries.length + 1);

		for (int s = 0; s < pSeries.length; s++)
		{
			String color = COLORS[s % COLORS.length];

			StringBuilder line = new StringBuilder();

			for (int r = 0; r < rows; r++)
			{
				double share = (pSeries[s][r] - min) / (max - min);

				if (horizontal)
				{
					pSvg.append("<rect x=\"" + pLeft + "\" y=\"" + num(pTop + r * slot + s * bar) + "\" width=\"" + num(share * (pRight - pLeft))
								+ "\" height=\"" + num(bar) + "\" fill=\"" + color + "\"/>");
				}
				else
				{
					double y = pBottom - share * (pBottom - pTop);

					if (chartStyle == STYLE_BARS)
					{
						pSvg.append("<rect x=\"" + num(pLeft + r * slot + s * bar) + "\" y=\"" + num(y) + "\" width=\"" + num(bar)
									+ "\" height=\"" + num(pBottom - y) + "\" fill=\"" + color + "\"/>");
					}
					else
					{
						line.append(line.length() == 0 ? "M" : " L").append(num(pLeft + r * slot + slot / 2)).append(" ").append(num(y));
					}
				}
			}

			if (line.length() > 0)
			{
				if (chartStyle == STYLE_AREA)
				{
					line.append(" L" + num(pLeft + (rows - 1) * slot + slot / 2) + " " + pBottom + " L" + num(pLeft + slot / 2) + " " + pBottom + " Z");

					pSvg.append("<path d=\"" + line + "\" fill=\"" + color + "\" fill-opacity=\"0.6\"/>");
				}
				else
				{
					pSvg.append("<path d=\"" + line + "\" stroke=\"" + color + "\" stroke-width=\"2\" fill=\"none\"/>");
				}
			}
		}

		for (int r = 0; r < rows; r++)
		{
			if (horizontal)
			{
				pSvg.append("<text x=\"" + (pLeft - 2) + "\" y=\"" + num(pTop + r * slot + slot / 2) + "\" text-anchor=\"end\">" + escape(pLabels.get(r)) + "</text>");
			}
			else
			{
				pSvg.append("<text x=\"" + num(pLeft + r * slot + slot / 2) + "\" y=\"" + (pBottom + 14) + "\" text-anchor=\"middle\">" + escape(pLabels.get(r)) + "</text>");
			}
		}
	}

	/**
	 * Draws a pie of the values of the first series, a slice for each row.
	 *
	 * @param pSvg the SVG text
	 * @param pValues the values
	 * @param pLabels the labels of the slices
	 * @param pLeft the left border
	 * @param pTop the top border
	 * @param pRight the right border
	 * @param pBottom the bottom border
	 */
	private static void appendPie(StringBuilder pSvg, double[] pValues, List<String> pLabels, int pLeft, int pTop, int pRight, int pBottom)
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

		double radius = Math.min(pRight - pLeft, pBottom - pTop) / 2.0;
		double cx = (pLeft + pRight) / 2.0;
		double cy = (pTop + pBottom) / 2.0;

		double angle = -Math.PI / 2;

		for (int i = 0; i < pValues.length; i++)
		{
			double extent = Math.abs(pValues[i]) / sum * 2 * Math.PI;

			String color = COLORS[i % COLORS.length];
			String label = escape(pLabels.get(i));

			if (extent >= 2 * Math.PI - 1e-9)
			{
				pSvg.append("<circle cx=\"" + num(cx) + "\" cy=\"" + num(cy) + "\" r=\"" + num(radius) + "\" fill=\"" + color + "\"><title>" + label + "</title></circle>");
			}
			else if (extent > 0)
			{
				pSvg.append("<path d=\"M" + num(cx) + " " + num(cy)
							+ " L" + num(cx + radius * Math.cos(angle)) + " " + num(cy + radius * Math.sin(angle))
							+ " A" + num(radius) + " " + num(radius) + " 0 " + (extent > Math.PI ? 1 : 0) + " 1 "
							+ num(cx + radius * Math.cos(angle + extent)) + " " + num(cy + radius * Math.sin(angle + extent))
							+ " Z\" fill=\"" + color + "\"><title>" + label + "</title></path>");
			}

			angle += extent;
		}
	}

}	// VaadinChart
