/*
 * Builds RTF documents and, in one case, a Swagger JSON file, all describing a generated
 * application. The specification, database and web service generators share one pattern: enrich
 * the supplied application bean with derived values, load an RTF template, fill it from the bean
 * through RtfWorker, and write the result to a RemoteFileHandle named after the translated report
 * kind and the application. The REST overview also assembles Swagger paths, definitions and tags
 * in ordered tables, then writes either an RTF file or a restapi.json file. The
 * create*ReportTemplate methods build new template documents with iText RTF classes, starting from
 * createReportDocument and ending in saveTemplateDocument.
 */
package com.obnodor.visionx.server.object.report;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lowagie.text.Chunk;
import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Table;
import com.lowagie.text.rtf.document.RtfDocument;
import com.lowagie.text.rtf.document.RtfDocumentHeader;
import com.lowagie.text.rtf.document.RtfDocumentSettings;
import com.lowagie.text.rtf.field.RtfPageNumber;
import com.lowagie.text.rtf.field.RtfTotalPageNumber;
import com.lowagie.text.rtf.headerfooter.RtfHeaderFooter;
import com.lowagie.text.rtf.style.RtfFont;
import com.lowagie.text.rtf.table.RtfBorderGroup;
import com.lowagie.text.rtf.table.RtfCell;
import com.lowagie.text.rtf.table.RtfTable;
import com.lowagie.text.rtf.text.RtfChunk;
import com.lowagie.text.rtf.text.RtfNewPage;
import com.lowagie.text.rtf.text.RtfParagraph;
import com.obnodor.apps.server.util.LifeCycleUtil;
import com.obnodor.rad.persist.jdbc.ForeignKey;
import com.obnodor.rad.persist.jdbc.Key;
import com.obnodor.rad.persist.jdbc.Name;
import com.obnodor.rad.persist.jdbc.ServerColumnMetaData;
import com.obnodor.rad.server.http.rest.JSONUtil;
import com.obnodor.report.bean.BeanNode;
import com.obnodor.report.rtf.RtfWorker;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.OrderedHashtable;
import com.obnodor.util.type.BeanUtil;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.beans.report.ColumnInfo;
import com.obnodor.visionx.beans.report.TableInfo;
import com.obnodor.visionx.persist.HelpStorage;
import com.obnodor.visionx.persist.JavaStorage;
import com.obnodor.visionx.persist.VaadinUISettingsStorage;
import com.obnodor.visionx.persist.db.DBManipulation;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.server.object.LicenseAccess;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.sql.Types;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import jvx.rad.io.IFileHandle;
import jvx.rad.io.RemoteFileHandle;
import jvx.rad.model.condition.Equals;
import jvx.rad.type.bean.Bean;
import jvx.rad.type.bean.IBean;
import jvx.rad.util.TranslationMap;

import net.htmlparser.jericho.Renderer;
import net.htmlparser.jericho.Source;

/**
 * Class to generate RTF reports.
 *
 */
public final class RtfReport extends AbstractReport
{
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	protected String getReportExtension()
	{
		return "rtf";
	}

	/**
	 * {@inheritDoc}
	 */
	public IFileHandle getSpecificationTemplate(String pAppName) throws Exception
	{
		// The "Specification" key links this getter, setSpecificationTemplate and
		// createSpecification, so all three read and write the same stored template.
		return getTemplate(pAppName, "Specification");
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setSpecificationTemplate(String pAppName, IFileHandle pTmpFileHandle) throws Exception
	{
		setTemplate(pAppName, "Specification", pTmpFileHandle);
	}

	/**
	 * {@inheritDoc}
	 */
	public IFileHandle getDatabaseTemplate(String pAppName) throws Exception
	{
		// The "Database" key is shared with setDatabaseTemplate and createDatabaseSpecification.
		return getTemplate(pAppName, "Database");
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setDatabaseTemplate(String pAppName, IFileHandle pTmpFileHandle) throws Exception
	{
		setTemplate(pAppName, "Database", pTmpFileHandle);
	}
	
	/**
	 * Creates the specification of the application.
	 * 
	 * @param pApplication - The application bean with all necessary data
	 * @param pScreenList - The screen list with all necessary data
	 * @return a file handle to a temporary rtf document
	 * @throws Exception if the upload of the file fails
	 */
	public IFileHandle createSpecification(IBean pApplication, List<IBean> pScreenList) throws Exception
	{
		// The application NAME both selects the template and the data source connections, and
		// becomes part of the output file name and of the action lookup condition.
		String lApplication = (String) pApplication.get("NAME");

		InputStream lTemplate = null;
		
		RtfWorker lRtfWorker = new RtfWorker();
				
		try
		{
			// The template stream is opened before any bean work so the finally block at the end
			// can always close it, even when enrichment fails.
			lTemplate = getTemplate(lApplication, "Specification").getInputStream();
			TranslationMap lTranslation = LifeCycleUtil.getTranslation();
			String lDescription;
			
			if (pScreenList != null)
			{
				JavaStorage lStorage = null;
				
				for (IBean lScreen : pScreenList)
				{
					// SCREENTEXT is replaced in place, so the caller's screen beans leave this
					// method holding plain text rather than HTML.
					lScreen.put("SCREENTEXT", htmlToText((String) lScreen.get("SCREENTEXT")));
					
					// get all tables of a screen
					List<IBean> lTables= (List<IBean>) lScreen.get("TABLES");
					
					// The JavaStorage is opened once, on the first screen, and reused for the
					// action lookups of every later screen; it is never opened when the screen
					// list is empty.
					if (lStorage == null)
					{
						lStorage = new JavaStorage();
						lStorage.setSourceRegion(JavaStorage.SourceRegion.CLIENT_ACTIONS);
						lStorage.open();
					}
					
					if (lTables != null)
					{
						for (IBean lTable : lTables)
						{
							// get all columns of a table
							List<IBean> lColumns = (List<IBean>) lTable.get("COLUMNS");
							
							if (lColumns != null)
							{
								// Each table may name its own DATASOURCE, so the DBManipulation is
								// looked up per table rather than once for the whole
								// specification.
								DBManipulation lDBManipulation = DBManipulation.getDBManipulationFromConnection(lApplication, (String) lTable.get("DATASOURCE"));
								String lSchemaName;
								// A table without an explicit SCHEMA falls back to the default
								// schema of its data source.
								if (lTable.get("SCHEMA") != null)
								{
									lSchemaName = (String) lTable.get("SCHEMA");
								}
								else
								{
									lSchemaName = lDBManipulation.getDefaultSchema();
								}
								
								String lTableName = (String) lTable.get("NAME");
								ServerColumnMetaData[] lMd = null;
								ServerColumnMetaData lMD = null;
								String lColumnComment = null;
								
								// Column metadata is fetched once per table and then searched for
								// every column of that table.
								lMd = lDBManipulation.getColumns(lSchemaName, lTableName);

								for (IBean lColumn : lColumns)
								{
									// The metadata lookup tries the column NAME first; only when
									// that fails and link columns exist does it try LINK_COLUMNS,
									// then LINK_COLUMNS_DEFAULT, so a lookup column can still
									// inherit nullability and a comment from its underlying
									// database column.
									lMD = getColumnMetaData(lMd, (String) lColumn.get("NAME"));
									if (lMD == null)
									{
										if (lColumn.get("LINK_COLUMNS") != null || lColumn.get("LINK_COLUMNS_DEFAULT") != null)
										{
											// check if there is a linked column
											lMD = getColumnMetaData(lMd, (String[]) lColumn.get("LINK_COLUMNS"));
											if (lMD == null)
											{
												lMD = getColumnMetaData(lMd, (String[]) lColumn.get("LINK_COLUMNS_DEFAULT"));
											}
										}
									}
									
									// MANDATORY is the inverse of nullability: a nullable column
									// gets the translated "No", a NOT NULL column "Yes". A column
									// with no metadata match counts as optional and carries no
									// comment.
									if (lMD != null)
									{
										lColumnComment = lDBManipulation.getColumnComment(lSchemaName, lTableName, lMD.getColumnName().getRealName());
										lColumn.put("MANDATORY", lTranslation.translate(lMD.isNullable() ? "No" : "Yes"));
									}
									else
									{
										lColumn.put("MANDATORY", lTranslation.translate("No"));
										lColumnComment = null;
									}
									
									// Three description shapes: lookup columns name their link
									// table, choice columns list their values, and plain columns
									// get a formatted type plus the database comment. A column
									// comment, when present, is appended after a blank line.
									if (lColumn.get("LINK_TABLE") != null || lColumn.get("LINK_TABLE_DEFAULT") != null || lColumn.get("CHOICE_VALUES") != null)
									{
										if (lColumn.get("LINK_TABLE") != null || lColumn.get("LINK_TABLE_DEFAULT") != null)
										{
											// An empty LINK_TABLE falls back to
											// LINK_TABLE_DEFAULT; the outer check guarantees that
											// at least one of the two was set.
											String lTmp = (String) lColumn.get("LINK_TABLE");
											if (StringUtil.isEmpty(lTmp))
											{
												lTmp = (String) lColumn.get("LINK_TABLE_DEFAULT");
											}
											
											// Only the part after the last dot is kept, so a
											// qualified name such as "SCHEMA.CUSTOMERS" becomes
											// "CUSTOMERS" before formatting.
											int lIdx = lTmp.lastIndexOf(".");
											if (lIdx >= 0)
											{
												lTmp = lTmp.substring(lIdx + 1);
											}
											
											lDescription = lTranslation.translate("List of values:") + " " + StringUtil.formatInitCap(lTmp) + (lColumnComment != null ? "\n\n" + lColumnComment : "");
										}
										else if (lColumn.get("CHOICE_VALUES") != null)
										{
											// For CHOICE_VALUES {"Y", "N"} this produces the
											// translated prefix followed by "Y, N".
											StringBuilder lSB = new StringBuilder();
											lSB.append(lTranslation.translate("Possible values:"));
											lSB.append(" ");
											
											Object[] lValues = (Object[]) lColumn.get("CHOICE_VALUES");
											for (int i = 0; i < lValues.length; i++)
											{
												if (i > 0)
												{
													lSB.append(", ");
												}
												
												lSB.append(StringUtil.toString(lValues[i]));
											}
											
											if (lColumnComment != null)
											{
												lSB.append("\n\n");
												lSB.append(lColumnComment);
											}
											
											lDescription = lSB.toString();
										}
										else
										{
											lDescription = lColumnComment; 
										}
									}
									else
									{
										// TYPE is rewritten only for a positive precision. For
										// TYPE "NUMBER" with PRECISION 10 and SCALE 2 the result
										// is "NUMBER (10, 2)"; with SCALE 0 it is "NUMBER (10)".
										if (lColumn.get("PRECISION") != null)
										{
											StringBuilder lBuf = new StringBuilder((String) lColumn.get("TYPE"));
											
											Integer lValue = (Integer) lColumn.get("PRECISION");
											
											if (lValue != null && lValue > 0)
											{
												lBuf.append(" (");
												lBuf.append(lColumn.get("PRECISION"));
												
												lValue = (Integer) lColumn.get("SCALE");
												
												if (lValue != null && lValue > 0)
												{
													lBuf.append(", ");
													lBuf.append(lColumn.get("SCALE"));
												}
												lBuf.append(")");
												
												lColumn.put("TYPE", lBuf.toString());
											}
										}
										
										lDescription = lColumnComment; 
									}
									// The finished description, which may be null when no comment
									// exists, goes through the translation map before it reaches
									// the template.
									lColumn.put("DESCRIPTION", lTranslation.translate(lDescription));
								}
							}
						}
					}
					
					// Client actions are fetched by application and screen class, with row range 0
					// to -1.
					List<IBean> lActions = lStorage.fetchBean(new Equals("APPL_ID", lApplication).and(new Equals("CLASSNAME", lScreen.get("SCREENCLASS"))), null, 0, -1);
					
					// Action names are turned into readable text and their HTML descriptions into
					// translated plain text before being handed to the template.
					if (lActions.isEmpty() == false)
					{
						for (IBean lAction : lActions)
						{
							String lName = (String) lAction.get("NAME");
							
							if (lName != null)
							{
								lAction.put("NAME", StringUtil.convertMethodNameToText(lName));
							}
							
							lAction.put("DESCRIPTION", lTranslation.translate(htmlToText((String) lAction.get("DESCRIPTION"))));
						}
						
						// HASACTIONS is always set: a one-element list whose bean carries ACTIONS
						// when actions exist, otherwise an empty list. The template therefore sees
						// a list of size one or zero.
						Bean lDummy = new Bean();
						lDummy.put("ACTIONS", lActions);
						
						ArrayUtil lArray = new ArrayUtil();
						lArray.add(lDummy);
						
						lScreen.put("HASACTIONS", lArray);
					}
					else
					{
						lScreen.put("HASACTIONS", new ArrayUtil());
					}
				}
			}
			
			// The enriched screens are attached under SCREEN only now, after every screen and
			// column bean has been updated.
			pApplication.put("SCREEN", pScreenList);
			
			// The template is read only after all data has been prepared; fillInData walks the
			// application bean through a BeanNode.
			lRtfWorker.loadDocument(lTemplate);
			
			lRtfWorker.fillInData(new BeanNode(pApplication));
			
			// For example, application "Shop" produces the file name of the translated
			// "Specification" followed by "_Shop.rtf".
			RemoteFileHandle lTmpFileHandle = new RemoteFileHandle(lTranslation.translate("Specification") + "_" + lApplication + ".rtf");
			
			OutputStream lOutputStream = null;
			
			try
			{
				// If getOutputStream throws, lOutputStream stays null; the close in the finally
				// block then fails inside the try and that exception is swallowed by the catch.
				lOutputStream = lTmpFileHandle.getOutputStream();
	
				lRtfWorker.saveDocument(lOutputStream);
			}
			finally
			{
				try
				{
					lOutputStream.close();
				}
				catch (Exception e)
				{
					// nothing to do
				}
			}
			
			return lTmpFileHandle;
		}
		finally
		{
			// Closing the template is best effort; a failing close never hides the handle or the
			// primary exception.
			if (lTemplate != null)
			{
				try
				{
					lTemplate.close();
				}
				catch (Exception e)
				{
					//Nothing to do
				}
			}
		}
	}
	
	/**
	 * Creates the data model specification of the application.
	 * 
	 * @param pApplication - The application bean with all necessary data
	 * @param pConnectionName - The name of the data source
	 * @return a file handle to a temporary rtf document
	 * @throws Exception if the upload of the file fails
	 */
	public IFileHandle createDatabaseSpecification(IBean pApplication, String pConnectionName) throws Exception
	{
		// The database report describes every plain table of the connection's default schema:
		// columns with key or optional status, data types and comments, plus unique and foreign
		// key constraints.
		String lApplication = (String) pApplication.get("NAME");

		InputStream lTemplate = null;
		
		RtfWorker lRtfWorker = new RtfWorker();
		// Null highlighting is turned off for this report only; the other generators keep
		// RtfWorker's setting.
		lRtfWorker.setHightlightNull(false);
		
		TranslationMap lTranslation = LifeCycleUtil.getTranslation();
		
		try
		{
			lTemplate = getTemplate(lApplication, "Database").getInputStream();
			
			DBManipulation lDBManipulation = DBManipulation.getDBManipulationFromConnection(lApplication, pConnectionName);
			
			// Passing null as the second argument lists the tables and views of the default
			// schema; views are then skipped by the TABLE check below.
			List lTables = lDBManipulation.getTablesAndViews(lDBManipulation.getDefaultSchema(), null);
			
			if (lTables != null)
			{
				IBean lBean;
				
				List lTablesInfo = new ArrayUtil();
				
				String lSchema;
				String lTable;
				
				for (Object lTableRow[] : (List<Object[]>)lTables)
				{
					// Each row is an Object array: index 0 is the schema Name, 1 the table Name, 2
					// the object type and 3 the table comment.
					if ("TABLE".equals(lTableRow[2]))
					{
						lBean = new Bean();
						
						lBean.put("TABLE_NAME", ((Name)lTableRow[1]).getRealName());
						lBean.put("TABLE_COMMENT", lTableRow[3]);
						
						lSchema = ((Name)lTableRow[0]).getRealName();
						lTable = ((Name)lTableRow[1]).getRealName();
						
						// Column metadata and primary key use the real, unquoted schema and table
						// names read from the row.
						ServerColumnMetaData lMetaData[] = lDBManipulation.getColumns(lSchema, lTable);
						Key lPK = lDBManipulation.getPK(lSchema, lTable);
						
						List lColumnsInfo = new ArrayUtil();
						
						IBean lColumnInfo;
						String lColumn;
						String lColumnType;
						
						if (lMetaData != null)
						{
							for (ServerColumnMetaData lColumnMetaData : lMetaData)
							{
								lColumn = lColumnMetaData.getColumnName().getRealName();
								lColumnInfo = new Bean();
								
								lColumnInfo.put("COLUMN_NAME", lColumn);
								
								lColumnType = null;
								
								// The loop stops on the first match because lColumnType is part of
								// its condition, so a primary key column is labelled "Primary Key"
								// and never optional or mandatory.
								if (lPK != null)
								{
									Name lPKMetaData[] = lPK.getColumns();
									
									if (lPKMetaData != null)
									{
										for (int t = 0; lColumnType == null && t < lPKMetaData.length; t++)
										{
											if (lPKMetaData[t].getRealName().equals(lColumn))
											{
												lColumnType = lTranslation.translate("Primary Key");
											}
										}
									}
								}
								
								// A column outside the primary key is labelled by nullability:
								// nullable columns are optional, others mandatory.
								if (lColumnType == null)
								{
									if (lColumnMetaData.isNullable())
									{
										lColumnType = lTranslation.translate("optional");
									}
									else
									{
										lColumnType = lTranslation.translate("mandatory");
									}
								}
								
								lColumnInfo.put("TYPE", lColumnType);
								
								// The precision is appended only when it is positive and below
								// Integer.MAX_VALUE; a VARCHAR column with precision 50 becomes
								// "VARCHAR(50)", while types reporting the maximum integer keep
								// the bare type name.
								lColumnType = lColumnMetaData.getSQLTypeName();
								if (lColumnMetaData.getPrecision() > 0 && lColumnMetaData.getPrecision() < Integer.MAX_VALUE)
								{
									lColumnType += "(" + lColumnMetaData.getPrecision() + ")";
								}
								
								lColumnInfo.put("DATA_TYPE", lColumnType);
								
								lColumnInfo.put("COLUMN_COMMENT", lDBManipulation.getColumnComment(lSchema, lTable, lColumnMetaData.getColumnName().getRealName()));
								
								lColumnsInfo.add(lColumnInfo);
							}
						}
						
						// Columns go under key "F" and, further down, constraints under "C"; these
						// keys must match the loop names used in the Database template.
						lBean.put("F", lColumnsInfo);
						
						List lConstraintsInfo = new ArrayUtil();
						
						IBean lConstraintInfo;
						
						// Unique keys list their columns by real name. The string form of the name
						// array has its first and last character dropped before becoming the
						// description.
						List lUKs = lDBManipulation.getUKs(lSchema, lTable);
						
						if (lUKs != null)
						{
							for (Key lUK : (List<Key>)lUKs)
							{
								lConstraintInfo = new Bean();
								
								lConstraintInfo.put("CONSTRAINT_NAME", lUK.getName());
								lConstraintInfo.put("TYPE", lTranslation.translate("Unique Key"));
								
								String[] lColumns = new String[lUK.getColumns().length];
								BeanUtil.toArray(lUK.getColumns(), lColumns, "realName");
								
								lColumn = StringUtil.toString(lColumns);
								
								lConstraintInfo.put("DESCRIPTION", lColumn.substring(1, lColumn.length() - 1));
								
								lConstraintsInfo.add(lConstraintInfo);
							}
						}
						
						// Foreign key descriptions pair FK column c with PK column c of the
						// referenced table, so both arrays are expected to have matching order and
						// length.
						List lFKs = lDBManipulation.getFKs(lSchema, lTable);
						
						if (lFKs != null)
						{
							for (ForeignKey lFK : (List<ForeignKey>)lFKs)
							{
								lConstraintInfo = new Bean();
								
								lConstraintInfo.put("CONSTRAINT_NAME", lFK.getFKName());
								lConstraintInfo.put("TYPE", lTranslation.translate("Foreign Key"));
								
								Name lFKMetaData[] = lFK.getFKColumns();
								Name lPKMetaData[] = lFK.getPKColumns();
								
								StringBuilder lSB = new StringBuilder();
								
								// A two-column key yields two lines separated by ",\n", for
								// example "A_ID references ID in table A" and "B_ID references ID
								// in table A", with the connecting words translated.
								for (int c = 0; c < lFKMetaData.length; c++)
								{
									if (lSB.length() > 0)
									{
										lSB.append(",\n");
									}
									
									lSB.append(lFKMetaData[c].getRealName());
									lSB.append(lTranslation.translate(" references "));
									lSB.append(lPKMetaData[c].getRealName());
									lSB.append(lTranslation.translate(" in table "));
									lSB.append(lFK.getPKTable().getRealName());
								}
								
								lConstraintInfo.put("DESCRIPTION", lSB.toString());
								
								lConstraintsInfo.add(lConstraintInfo);
							}
						}
						
						lBean.put("C", lConstraintsInfo);
						
						lTablesInfo.add(lBean);
					}
				}

				// TABLES is set only when the table list is non-null; otherwise the template is
				// filled without it.
				pApplication.put("TABLES", lTablesInfo);
			}

			lRtfWorker.loadDocument(lTemplate);
			
			lRtfWorker.fillInData(new BeanNode(pApplication));
			
			RemoteFileHandle lTmpFileHandle = new RemoteFileHandle(lTranslation.translate("Database") + "_" + lApplication + ".rtf");
			
			OutputStream lOutputStream = null;
			
			try
			{
				lOutputStream = lTmpFileHandle.getOutputStream();
	
				lRtfWorker.saveDocument(lOutputStream);
			}
			finally
			{
				try
				{
					lOutputStream.close();
				}
				catch (Exception e)
				{
					// nothing to do
				}
			}
			
			return lTmpFileHandle;
		}
		finally
		{
			if (lTemplate != null)
			{
				try
				{
					lTemplate.close();
				}
				catch (Exception e)
				{
					//Nothing to do
				}
			}
		}
	}
	
	/**
	 * Creates the summary of web services of the application.
	 * 
	 * @param pApplication - The application bean with all necessary data
	 * @return a file handle to a temporary rtf document
	 * @throws Exception if the upload of the file fails
	 */
	public IFileHandle createWebServiceSummary(IBean pApplication) throws Exception
	{
		// The feature check and the access check run before any template or file work, so an
		// unlicensed or unauthorized call creates nothing. This method reads APPNAME, not NAME
		// like the first two generators.
		LicenseAccess.checkFeature(ProductFeature.WebServices);

		String lApplication = (String)pApplication.get("APPNAME");
		
		AppManager.checkAccess(lApplication);
		
		InputStream lTemplate = null;
		
		RtfWorker lRtfWorker = new RtfWorker();
				
		try
		{
			// The template comes from getVisionXTemplate, not getTemplate, and the bean is passed
			// to the template unchanged.
			lTemplate = getVisionXTemplate(lApplication, "WebService").getInputStream();
			TranslationMap lTranslation = LifeCycleUtil.getTranslation();

			lRtfWorker.loadDocument(lTemplate);
			
			lRtfWorker.fillInData(new BeanNode(pApplication));
			
			RemoteFileHandle lTmpFileHandle = new RemoteFileHandle(lTranslation.translate("WebService") + "_" + lApplication + ".rtf");
			
			OutputStream lOutputStream = null;
			
			try
			{
				lOutputStream = lTmpFileHandle.getOutputStream();
	
				lRtfWorker.saveDocument(lOutputStream);
			}
			finally
			{
				try
				{
					lOutputStream.close();
				}
				catch (Exception e)
				{
					// nothing to do
				}
			}
			
			return lTmpFileHandle;
		}
		finally
		{
			if (lTemplate != null)
			{
				try
				{
					lTemplate.close();
				}
				catch (Exception e)
				{
					//Nothing to do
				}
			}
		}
	}
	
	/**
	 * Creates the summary of REST services of the application.
	 * 
	 * @param pApplication - The application bean with all necessary data
	 * @param pOutputFormat - the output format. Empty, "rtf" or "swagger".
	 * @return a file handle to a temporary rtf document
	 * @throws Exception if the upload of the file fails
	 */
	public IFileHandle createRESTServicesOverview(IBean pApplication, String pOutputFormat) throws Exception
	{
		// The method builds the Swagger model in every case; pOutputFormat then decides between an
		// RTF document, the handle returned, or a restapi.json file in the application's
		// WebContent folder, with null returned. Any other format value returns null after only
		// changing the bean.
		LicenseAccess.checkFeature(ProductFeature.Development);

		String lApplication = (String)pApplication.get("APPNAME");
		
		AppManager.checkAccess(lApplication);
		
		InputStream lTemplate = null;
		InputStream lSwaggerTemplate = null;
		
		try
		{
			//get init-Parameters of data servlet
			
			List<XmlNode> lServlets = XmlWorker.readNode(VaadinUISettingsStorage.getWebXmlFile(AppManager.getInstance(lApplication))).getNodes("/web-app/servlet");
			
			HashMap<String, String> lInitParams = new HashMap<String, String>();
			
			if (lServlets != null)
			{
				for (XmlNode lServlet : lServlets)
				{
					if ("org.restlet.ext.servlet.ServerServlet".equals((lServlet.getNodeValue("/servlet-class"))))
					{
						List<XmlNode> lParams = lServlet.getNodes("/init-param");
						
						if (lParams != null)
						{
							for (XmlNode lParam : lParams)
							{
								try
								{
									// A broken init-param is logged through error and skipped, so
									// one bad entry does not stop the report.
									lInitParams.put(lParam.getNodeValue("param-name"), lParam.getNodeValue("param-value"));
								}
								catch (Exception e)
								{
									error(e);
								}
							}
						}
					}
				}
			}
			
			TranslationMap lTranslation = LifeCycleUtil.getTranslation();
			
			OrderedHashtable lPaths = new OrderedHashtable();
			OrderedHashtable lDefinitions = new OrderedHashtable();
			
			// Zone names default to "_admin", "data" and "action" when the servlet does not
			// override them; the data and action names appear in every generated path and URL
			// below.
			String lAdminZoneName = CommonUtil.nvl(lInitParams.get("zone.admin"), "_admin");
			String lDataZoneName = CommonUtil.nvl(lInitParams.get("zone.data"), "data");
			String lActionZoneName = CommonUtil.nvl(lInitParams.get("zone.action"), "action");
			
			String lAdminTag = lAdminZoneName;
			
			//Create common stuff
			
			OrderedHashtable lOperations;
			OrderedHashtable lOH;
			
			OrderedHashtable lAdminOperations = new OrderedHashtable();
			
			OrderedHashtable lResponses;
			HashMap lResponse;
			
			// The response description maps are built once and shared. The admin operations use
			// codes 200, 401, 403 and 429; data and action operations later get a separate table
			// with 200, 400, 403, 405 and 409.
			lResponses = new OrderedHashtable();
				
			lResponse = new HashMap();
			lResponse.put("description", lTranslation.translate("Successful operation"));
			
			HashMap r200 = lResponse;

			lResponse = new HashMap();
			lResponse.put("description", lTranslation.translate("Bad request"));
			
			HashMap r400 = lResponse;

			lResponse = new HashMap();
			lResponse.put("description", lTranslation.translate("Unauthorized"));
			
			HashMap r401 = lResponse;

			lResponse = new HashMap();
			lResponse.put("description", lTranslation.translate("Forbidden"));
			
			HashMap r403 = lResponse;

			lResponse = new HashMap();
			lResponse.put("description", lTranslation.translate("Invalid input"));
			
			HashMap r405 = lResponse;

			lResponse = new HashMap();
			lResponse.put("description", lTranslation.translate("Conflict"));
			
			HashMap r409 = lResponse;

			lResponse = new HashMap();
			lResponse.put("description", lTranslation.translate("Too many requests"));
			
			HashMap r429 = lResponse;
			
			//register responses
			lResponses.put("200", r200);
			lResponses.put("401", r401);
			lResponses.put("403", r403);
			lResponses.put("429", r429);
			
			//Admin services enabled?
			
			Object lParam;
			Bean lBean;
			
			// Missing options count as enabled (see isOptionEnabled), so with no init parameters
			// both admin services and storage metadata are documented. The specific admin services
			// also require the general admin flags.
			boolean lAdminServicesEnabled = isOptionEnabled(lInitParams, "adminservices.available") && isOptionEnabled(lInitParams, "adminservices.enabled");
			boolean lAdminServiceChangePasswordEnabled = lAdminServicesEnabled && isOptionEnabled(lInitParams, "adminservice.changePassword.enabled");
			boolean lAdminServiceAuthenticationEnabled = lAdminServicesEnabled && isOptionEnabled(lInitParams, "adminservice.testAuthentication.enabled");
			
			boolean lDataServiceStorageMetaDataEnabled = isOptionEnabled(lInitParams, "service.storageMetaData.enabled");
			
			//Admin services wanted?
			if (lAdminServiceChangePasswordEnabled)
			{
				// The request body refers to the _admin_changePassword definition, which is added
				// under the same flag further down, so the reference always resolves.
				lParam = new Bean();
				((Bean)lParam).put("$ref", "#/definitions/_admin_changePassword");
				
				lBean = new Bean();
				lBean.put("in", "body");
				lBean.put("name", "body");
				lBean.put("description", lTranslation.translate("Change password object."));
				lBean.put("required", "true");
				lBean.put("schema", lParam);
				
				Bean lChangePassword = new Bean();
				lChangePassword.put("tags", new String[] {lAdminTag});
				lChangePassword.put("summary", lTranslation.translate("Change password."));
				lChangePassword.put("description", lTranslation.translate("Change user password."));
				lChangePassword.put("operationId", "post__admin_changePassword");
				lChangePassword.put("consumes", new String[] {"application/json"});
				lChangePassword.put("produces", new String[] {"application/json"});
				lChangePassword.put("responses", lResponses);
				lChangePassword.put("parameters", new Object[] {lBean});
				lChangePassword.put("security", new Object[0]);
				
				// lAdminOperations is created outside this block, but it is registered as a path
				// only here.
				lAdminOperations.put("post", lChangePassword);
				
				lPaths.put("/" + lAdminTag + "/changePassword", lAdminOperations);
			}
			
			if (lAdminServiceAuthenticationEnabled)
			{
				lParam = new Bean();
				((Bean)lParam).put("$ref", "#/definitions/_admin_testAuthentication");
				
				lBean = new Bean();
				lBean.put("in", "body");
				lBean.put("name", "body");
				lBean.put("description", lTranslation.translate("Credentials object."));
				lBean.put("required", "true");
				lBean.put("schema", lParam);
				
				Bean lAuthTest = new Bean();
				lAuthTest.put("tags", new String[] {lAdminTag});
				lAuthTest.put("summary", lTranslation.translate("Authentication test."));
				lAuthTest.put("description", lTranslation.translate("Tests user authentication."));
				lAuthTest.put("operationId", "post__admin_testAuthentication");
				lAuthTest.put("consumes", new String[] {"application/json"});
				lAuthTest.put("produces", new String[] {"application/json"});
				lAuthTest.put("responses", lResponses);
				lAuthTest.put("parameters", new Object[] {lBean});
				lAuthTest.put("security", new Object[0]);
				
				lOperations = new OrderedHashtable();
				lOperations.put("post", lAuthTest);
				
				lPaths.put("/" + lAdminTag + "/testAuthentication", lOperations);
			}
			
			//Admin definitions
			
			lParam = new Bean();
			((Bean)lParam).put("type", "string");
			
			// One string schema bean is shared by every property of both admin definitions.
			Bean lStringSchema = (Bean)lParam;
			
			// The required array names all three properties, so none of them may be omitted in the
			// documented body.
			if (lAdminServiceChangePasswordEnabled)
			{
				lParam = new Bean();
				((Bean)lParam).put("type", "object");

				OrderedHashtable lChangePassword = new OrderedHashtable();
				lChangePassword.put("username", lStringSchema);
				lChangePassword.put("oldpassword", lStringSchema);
				lChangePassword.put("newpassword", lStringSchema);
				((Bean)lParam).put("properties", lChangePassword);
				((Bean)lParam).put("required", new String[] {"username", "oldpassword", "newpassword"});
				((Bean)lParam).put("xml", "_admin_changePassword");
				
				lDefinitions.put("_admin_changePassword", lParam);
			}
			
			if (lAdminServiceAuthenticationEnabled)
			{
				lParam = new Bean();
				((Bean)lParam).put("type", "object");

				OrderedHashtable lTestAuth = new OrderedHashtable();
				lTestAuth.put("username", lStringSchema);
				lTestAuth.put("password", lStringSchema);
				((Bean)lParam).put("properties", lTestAuth);
				((Bean)lParam).put("required", new String[] {"username", "password"});
				((Bean)lParam).put("xml", "_admin_testAuthentication");
				
				lDefinitions.put("_admin_testAuthentication", lParam);
			}
			
			//Data services
			
			List lTags = new ArrayUtil();
			
			// The application DESCRIPTION is converted before the services are read; the Swagger
			// [DESCRIPTION] replacement later uses this plain text.
			pApplication.put("DESCRIPTION", (htmlToText((String)pApplication.get("DESCRIPTION"))));
			
			List<IBean> lServices = (List<IBean>)pApplication.get("SERVICES");
			
			if (lServices != null)
			{
				// lActionSection (empty) and lActionVoid (one empty bean) are toggle lists: each
				// action gets one of them under *_VOID and the other or a one-element list under
				// *_SECTION, so exactly one of the two template blocks has an entry.
				List<IBean> lActionSection = new ArrayUtil(0);
				List<IBean> lActionVoid = new ArrayUtil(new IBean[] {new Bean()});
				
				List<IBean> lDataList;
				List<IBean> lActionList;
				String[] lTypeArray;
				String[] lNameArray;
				Object[] lDefaultArray;
				
				String lClassName;
				String lDescription;
				String lObjectTag;
				
				int lIdx;

				// Replacing lResponses here does not affect the admin operations, which keep the
				// earlier table.
				lResponses = new OrderedHashtable();
				
				//register responses
				lResponses.put("200", r200);
				lResponses.put("400", r400);
				lResponses.put("403", r403);
				lResponses.put("405", r405);
				lResponses.put("409", r409);
				
				//register query parameters
				
				lParam = new Bean();
				((Bean)lParam).put("name", "_condition");
				((Bean)lParam).put("in", "query");
				((Bean)lParam).put("description", lTranslation.translate("A complex filter condition, e.g.<br/>```new Equals('ID', 10).or(new Like('NAME', '%Max%'))```"));
				final Bean lConditionParam = (Bean)lParam;
				
				lParam = new Bean();
				((Bean)lParam).put("name", "_sort");
				((Bean)lParam).put("in", "query");
				((Bean)lParam).put("description", lTranslation.translate("A complex sort order, e.g.<br/>```new SortDefinition(false, 'STREET_NR', 'DOOR_NR')```"));
				final Bean lSortParam = (Bean)lParam;
				
				lParam = new Bean();
				((Bean)lParam).put("type", "integer");
				((Bean)lParam).put("formats", "int32");
				
				// _firstRow and _maxRows share the same int32 schema bean.
				lBean = new Bean();
				lBean.put("name", "_firstRow");
				lBean.put("schema", (Bean)lParam);
				lBean.put("in", "query");
				lBean.put("description", lTranslation.translate("The start index for fetching records (first record starts with 0)."));
				
				final Bean lFirstRowParam = lBean;

				lBean = new Bean();
				lBean.put("name", "_maxRows");
				lBean.put("schema", (Bean)lParam);
				lBean.put("in", "query");
				lBean.put("description", lTranslation.translate("The maximum number of records."));
				
				final Bean lMaxRowsParam = lBean;
				
				// The primary key path parameter carries an empty example and is described as
				// optional.
				lBean = new Bean();
				lBean.put("in", "path");
				lBean.put("name", "primaryKey");
				lBean.put("example", "");
				lBean.put("description", lTranslation.translate("The primary key (optional)."));
				
				final Bean lPrimaryKeyParam = lBean;
				
				// lQueryParams serves substorage GETs; lPrimaryKeyParams is a copy with the
				// primaryKey parameter put first and serves the object GETs.
				List<IBean> lQueryParams = new ArrayUtil();
				lQueryParams.add(lConditionParam);
				lQueryParams.add(lSortParam);
				lQueryParams.add(lFirstRowParam);
				lQueryParams.add(lMaxRowsParam);
				
				List<IBean> lPrimaryKeyParams = new ArrayUtil(lQueryParams);
				lPrimaryKeyParams.add(0, lPrimaryKeyParam);

				//Add admin tag
				
				final Bean lTag = new Bean();
				// The "_admin" tag is added once as soon as a service list exists, regardless of
				// whether any admin service is enabled.
				lTag.put("name", "_admin");
				lTag.put("description", lTranslation.translate("Administrative services."));
				
				lTags.add(lTag);
				
				for (IBean lService : lServices)
				{
					lClassName = (String)lService.get("CLASSNAME");
					
					lDescription = (String)lService.get("DESCRIPTION");
					lService.put("DESCRIPTION", htmlToText(lDescription));
					
					// The tag is the simple class name, for example "com.app.CustomerWorkScreen"
					// becomes "CustomerWorkScreen".
					lIdx = lClassName.lastIndexOf(".");
					if (lIdx >= 0)
					{
						lClassName = lClassName.substring(lIdx + 1);
					}
					
					lObjectTag = lClassName;
					
					// "WorkScreen" has 10 characters, so "CustomerWorkScreen" becomes "Customer".
					// A name containing "WorkScreen?" is cut before that marker instead.
					if (lObjectTag.endsWith("WorkScreen"))
					{
						lObjectTag = lObjectTag.substring(0, lObjectTag.length() - 10);
					}
					else
					{
						lIdx = lObjectTag.indexOf("WorkScreen?");
						if (lIdx >= 0)
						{
							lObjectTag = lObjectTag.substring(0, lIdx);
						}
					}
					
					// Each service adds one tag whose description is the already converted service
					// text.
					lBean = new Bean();
					lBean.put("name", lObjectTag);
					lBean.put("description", lService.get("DESCRIPTION"));
					
					lTags.add(lBean);
					
					//DATA
								
					lDataList = (List<IBean>)lService.get("DATA");
					
					if (lDataList != null)
					{
						for (IBean lObject : lDataList)
						{
							// An empty description gets the translated placeholder, which is
							// already HTML-escaped; otherwise HTML is converted to text.
							lDescription = (String)lObject.get("DESCRIPTION");
							
							if (StringUtil.isEmpty(lDescription))
							{
								lObject.put("DESCRIPTION", lTranslation.translate("&lt;No description available&gt;"));
							}
							else
							{
								lObject.put("DESCRIPTION", htmlToText(lDescription));
							}
							
							// For application "shop", tag "Customer", default data zone and object
							// "orders", URL is "services/rest/shop/Customer/data/orders".
							lObject.put("URL", "services/rest/" + lApplication + "/" + lObjectTag + "/" + lDataZoneName + "/" + lObject.get("OBJECTNAME"));
							
							// lOH collects the operations on the path with {primaryKey} (get, put,
							// delete), and lOperations those on the plain object path (post,
							// options).
							lOH = new OrderedHashtable();
							
							lOperations = new OrderedHashtable();
							
							//Create definition for current object
							
							lParam = new Bean();
							((Bean)lParam).put("type", "object");
							
							Bean lDefinition = (Bean)lParam;
						
							OrderedHashtable lProperties = new OrderedHashtable();
							
							int[] lTypes;
							List<String> lFields;
							
							// FIELDS is a comma-separated list. Each field becomes an optional
							// equality query parameter and a typed property in the object's
							// definition.
							lFields = StringUtil.separateList((String)lObject.get("FIELDS"), ",", true);
							
							// A fresh copy per object, so the field parameters added below do not
							// leak into other objects.
							List<IBean> lParams = new ArrayUtil(lPrimaryKeyParams);
							
							if (lFields != null)
							{
								// DATATYPES is read as an int array indexed in parallel with the
								// FIELDS entries, one java.sql.Types code per field.
								lTypes = (int[])lObject.get("DATATYPES");
								
								lIdx = lFields.size();
								
								for (int i = 0; i < lIdx; i++)
								{
									String lName = lFields.get(i);
									
									lParam = new Bean();
									((Bean)lParam).put("name", lName);
									((Bean)lParam).put("in", "query");
									((Bean)lParam).put("description", lTranslation.translate("An optional query field. The field will be added as Equals condition with ```AND```."));
									
									lParams.add((Bean)lParam);

									lParam = new Bean();
									
									String lEntry = null;
									
									// BINARY and JAVA_OBJECT map to string/binary, BIGINT to
									// integer/int64, DECIMAL to number/double, BOOLEAN to boolean,
									// TIMESTAMP to string/date, and every other code to plain
									// string.
									switch (lTypes[i])
									{
										case Types.BINARY :
										case Types.JAVA_OBJECT :
				                        		((Bean)lParam).put("type", "string");
				                        		lEntry = "binary";
				                        		break;
				                        		
										case Types.BIGINT:
											((Bean)lParam).put("type", "integer");
			                        		lEntry = "int64";
			                        		break;
				                        		
										case Types.DECIMAL:
											((Bean)lParam).put("type", "number");
			                        		lEntry = "double";
			                        		break;
												
										case Types.BOOLEAN:
				                        		((Bean)lParam).put("type", "boolean");
				                        		break;
				                        		
										case Types.TIMESTAMP:
				                        		((Bean)lParam).put("type", "string");
				                        		lEntry = "date";
				                        		break;
				                        		
										default:
				                        		((Bean)lParam).put("type", "string");
				                        		break;
				                        		
									}
									
									// A format is written only when the switch chose one, so
									// boolean and default string properties carry just a type.
									if (lEntry != null)
									{
										((Bean)lParam).put("format", lEntry);
									}
									
									lProperties.put(lName, lParam);
								}
							}
								
							lDefinition.put("properties", lProperties);
							
							// The required list is added only when FIELDS_MANDATORY holds at least
							// one name.
							String[] lMandatoryFields = (String[])lObject.get("FIELDS_MANDATORY");
							if (lMandatoryFields != null && lMandatoryFields.length > 0)
							{
								lDefinition.put("required", lMandatoryFields);
							}
							
							lDefinition.put("xml", lObject.get("OBJECTNAME"));
									
							// The definition is keyed by OBJECTNAME, which the $ref
							// "#/definitions/<OBJECTNAME>" in the POST and PUT bodies points to.
							lDefinitions.put((String)lObject.get("OBJECTNAME"), lDefinition);
							
							//Create paths for current object
							
							String lName = StringUtil.formatInitCap((String)lObject.get("OBJECTNAME"));
							
							//Get operation
							
							Bean lGetObject = new Bean();
							// The GET operation uses the primary key parameter plus the common and
							// per-field query parameters. Its operationId is lower-cased, for
							// example "get_customer_orders".
							lGetObject.put("tags", new String[] {lObjectTag});
							lGetObject.put("summary", lTranslation.translate("Gets " + lName));
							lGetObject.put("description", lObject.get("DESCRIPTION"));
							lGetObject.put("operationId", ("get_" + lObjectTag + "_" + lObject.get("OBJECTNAME")).toLowerCase());
							lGetObject.put("consumes", new String[] {"application/json"});
							lGetObject.put("produces", new String[] {"application/json"});
							lGetObject.put("responses", lResponses);
							lGetObject.put("parameters", lParams.toArray(new Object[lParams.size()]));

							//Options operation
							
							Bean lGetMetaData = new Bean();
							// The OPTIONS operation is always built but registered only when
							// storage metadata is enabled.
							lGetMetaData.put("tags", new String[] {lObjectTag});
							lGetMetaData.put("summary", lTranslation.translate("Gets metadata of " + lName));
							lGetMetaData.put("description", lTranslation.translate("Gets metadata of " + lName + "."));
							lGetMetaData.put("operationId", ("options_" + lObjectTag + "_" + lObject.get("OBJECTNAME")).toLowerCase());
							lGetMetaData.put("consumes", new String[] {"application/json"});
							lGetMetaData.put("produces", new String[] {"application/json"});
							lGetMetaData.put("responses", lResponses);
							
							Bean lPostObject = null;
							Bean lPutObject = null;
							Bean lDeleteObject = null;
							
							// FULL_CRUD must be Boolean.TRUE to add POST, PUT and DELETE; any
							// other value documents the object as read-only with GET and OPTIONS.
							if (Boolean.TRUE == lObject.get("FULL_CRUD"))
							{
								//First add references
								
								lParam = new Bean();
								((Bean)lParam).put("$ref", "#/definitions/" + lObject.get("OBJECTNAME"));
								
								//1. Post body parameter
								
								lBean = new Bean();
								// The POST body schema is the $ref bean built just above, so it
								// points to this object's definition.
								lBean.put("in", "body");
								lBean.put("name", "body");
								lBean.put("description", lTranslation.translate("Object that needs to be added to the store."));
								lBean.put("required", "true");
								lBean.put("schema", (Bean)lParam);
								
								lPostObject = new Bean();
								
								lPostObject.put("tags", new String[] {lObjectTag});
								lPostObject.put("summary", lTranslation.translate("Inserts " + lName));
								lPostObject.put("description", lTranslation.translate("Creates a new " + lObject.get("OBJECTNAME") + " record."));
								lPostObject.put("operationId", ("post_" + lObjectTag + "_" + lObject.get("OBJECTNAME")).toLowerCase());
								lPostObject.put("consumes", new String[] {"application/json"});
								lPostObject.put("produces", new String[] {"application/json"});
								lPostObject.put("responses", lResponses);
								lPostObject.put("parameters", new Object[] {lBean});
								
								//2. Put body and primary key parameter
								
								lBean = new Bean();
								// The required primaryKey path parameter built here is shared by
								// PUT, alongside the body, and by DELETE.
								lBean.put("in", "path");
								lBean.put("name", "primaryKey");
								lBean.put("description", lTranslation.translate("The primary key."));
								lBean.put("required", "true");
								
								Bean lPutBody = new Bean();
								lPutBody.put("in", "body");
								lPutBody.put("name", "body");
								lPutBody.put("description", lTranslation.translate("Updated object."));
								lPutBody.put("required", "true");
								lPutBody.put("schema", (Bean)lParam);
			
								lPutObject = new Bean();
								
								lPutObject.put("tags", new String[] {lObjectTag});
								lPutObject.put("summary", lTranslation.translate("Updates " + lName));
								lPutObject.put("description", lTranslation.translate("Updates " + lObject.get("OBJECTNAME") + " record(s)."));
								lPutObject.put("operationId", ("put_" + lObjectTag + "_" + lObject.get("OBJECTNAME")).toLowerCase());
								lPutObject.put("consumes", new String[] {"application/json"});
								lPutObject.put("produces", new String[] {"application/json"});
								lPutObject.put("responses", lResponses);
								lPutObject.put("parameters", new Object[] {lBean, lPutBody});
								
								lDeleteObject = new Bean();
								
								//3. Delete with primary key parameter
								
								lDeleteObject.put("tags", new String[] {lObjectTag});
								lDeleteObject.put("summary", lTranslation.translate("Deletes " + lName));
								lDeleteObject.put("description", lTranslation.translate("Deletes " + lObject.get("OBJECTNAME") + " record."));
								lDeleteObject.put("operationId", ("delete_" + lObjectTag + "_" + lObject.get("OBJECTNAME")).toLowerCase());
								lDeleteObject.put("consumes", new String[] {"application/json"});
								lDeleteObject.put("produces", new String[] {"application/json"});
								lDeleteObject.put("responses", lResponses);
								lDeleteObject.put("parameters", new Object[] {lBean});
								
								lObject.put("METHODS", "GET, POST, PUT, DELETE, OPTIONS");
							}
							else
							{
								lObject.put("METHODS", "GET, OPTIONS");
							}
							
							// The null checks work because the three beans stay null unless the
							// FULL_CRUD branch ran.
							if (lPostObject != null)
							{
								lOperations.put("post", lPostObject);
							}
							if (lDataServiceStorageMetaDataEnabled)
							{
								lOperations.put("options", lGetMetaData);
							}
							
							lOH.put("get", lGetObject);
							
							if (lPutObject != null)
							{
								lOH.put("put", lPutObject);
							}
							if (lDeleteObject != null)
							{
								lOH.put("delete", lDeleteObject);
							}
							
							// A path is registered only when it has operations. The {primaryKey}
							// path always has at least GET, while the plain path may stay empty
							// for a read-only object without metadata.
							if (lOH.size() > 0)
							{
								lPaths.put("/" + lObjectTag + "/" + lDataZoneName + "/" + lObject.get("OBJECTNAME") + "/{primaryKey}", lOH);
							}
							
							if (lOperations.size() > 0)
							{
								lPaths.put("/" + lObjectTag + "/" + lDataZoneName + "/" + lObject.get("OBJECTNAME"), lOperations);
							}
							
							//STORAGES
							
							List<Bean> lStorageList = (List<Bean>)lObject.get("SUBSTORAGES");
							
							if (lStorageList != null)
							{
								String lPath;
								String lLabel;
								
								for (Bean lSubStorage : lStorageList)
								{
									// Substorage paths sit in the same data zone as the objects,
									// keyed by STORAGENAME.
									lPath = "/" + lObjectTag + "/" + lDataZoneName + "/" + lSubStorage.get("STORAGENAME");
									
									// The first object that registers a storage name wins; later
									// objects with the same substorage do not overwrite it.
									if (lPaths.containsKey(lPath) == false)
									{
										String lStorageName = (String)lSubStorage.get("STORAGENAME");
										
										// The summary takes the name part before the first dot and
										// the label part after the last dot; for "orders.items"
										// these are derived from "orders" and "items".
										lIdx = lStorageName.indexOf('.');
										lName = StringUtil.formatInitCap(lStorageName.substring(0, lIdx));
										
										lLabel = StringUtil.formatInitCap(lStorageName.substring(lStorageName.lastIndexOf(".") + 1));
										
										lGetObject = new Bean();
										lGetObject.put("tags", new String[] {lObjectTag});
										lGetObject.put("summary", lTranslation.translate("Gets " + lLabel + " for " + lName));
										lGetObject.put("description", lTranslation.translate("Stores " + StringUtil.toString(lSubStorage.get("REFCOLUMNS")) + " in " + StringUtil.toString(lSubStorage.get("COLUMNS")) + " of " + lName));
										lGetObject.put("operationId", ("get_" + lObjectTag + "_" + ((String)lSubStorage.get("STORAGENAME")).replace(".", "_")).toLowerCase());
										lGetObject.put("consumes", new String[] {"application/json"});
										lGetObject.put("produces", new String[] {"application/json"});
										lGetObject.put("responses", lResponses);
										// Substorage GETs use only the four common query
										// parameters, without primaryKey or per-field parameters.
										lGetObject.put("parameters", lQueryParams.toArray(new Object[lQueryParams.size()]));

										OrderedHashtable lStorageOperations = new OrderedHashtable();
										lStorageOperations.put("get", lGetObject);
										
										lPaths.put(lPath, lStorageOperations);
									}
								}
							}
						}
						
						// DATA_SECTION wraps the object list in a one-element list, giving the
						// template a section that appears only when DATA exists.
						lBean = new Bean();
						lBean.put("DATA", lDataList);

						lService.put("DATA_SECTION", new ArrayUtil(new IBean[] {lBean}));
					}
					else
					{
						// Without DATA the section key is set explicitly to null.
						lService.put("DATA_SECTION", null);
					}
					
					lActionList = (List<IBean>)lService.get("ACTIONS");
					
					if (lActionList != null)
					{
						List lParameter;
						Bean lActionCall;
						
						for (IBean lAction : lActionList)
						{
							// Each action gets its own operation table and its own path under the
							// action zone.
							lOperations = new OrderedHashtable();
							
							lDescription = (String)lAction.get("DESCRIPTION");
							
							if (StringUtil.isEmpty(lDescription))
							{
								lAction.put("DESCRIPTION", lTranslation.translate("&lt;No description available&gt;"));
							}
							else
							{
								lAction.put("DESCRIPTION", htmlToText(lDescription));
							}
							
							// Same URL pattern as data objects but with the action zone, for
							// example "services/rest/shop/Customer/action/calculate".
							lAction.put("URL", "services/rest/" + lApplication + "/" + lObjectTag + "/" + lActionZoneName + "/" + lAction.get("ACTIONNAME"));
							
							lParameter = (List)lAction.get("PARAMETER");
							
							// Without parameters the action is documented as a GET with no body;
							// with parameters, as a POST whose body is an array of values.
							if (lParameter == null)
							{
								lAction.put("PARAMETER_VOID", lActionVoid);
								lAction.put("PARAMETER_SECTION", lActionSection);
								
								lActionCall = new Bean();
								lActionCall.put("tags", new String[] {lObjectTag});
								lActionCall.put("summary", lTranslation.translate("Action call"));
								lActionCall.put("description", lAction.get("DESCRIPTION"));
								lActionCall.put("operationId", ("call_" + lObjectTag + "_" + lAction.get("ACTIONNAME")).toLowerCase());
								lActionCall.put("produces", new String[] {"application/json"});
								lActionCall.put("responses", lResponses);

								lOperations.put("get", lActionCall);
							}
							else
							{
								final Bean lSectionBean = new Bean();
								lSectionBean.put("PARAMETER", lParameter);

								lAction.put("PARAMETER_VOID", lActionSection);
								lAction.put("PARAMETER_SECTION", new ArrayUtil(new IBean[] {lSectionBean}));
								
								// Each PARAMETER entry is a "type name" string split at the first
								// space: "String pName" gives type "String" and name "pName". An
								// entry without a space throws here.
								lTypeArray = new String[lParameter.size()];
								lNameArray = new String[lTypeArray.length];
								lDefaultArray = new Object[lTypeArray.length];
								
								for (int i = 0; i < lTypeArray.length; i++)
								{
									lTypeArray[i] = (String)lParameter.get(i);
									
									lNameArray[i] = lTypeArray[i].substring(lTypeArray[i].indexOf(' ') + 1);
									lTypeArray[i] = lTypeArray[i].substring(0, lTypeArray[i].indexOf(' '));
									
									// boolean and Boolean parameters get FALSE in the example
									// array, all others null, so "boolean pFlag, String pText"
									// yields the example [false, null].
									if ("boolean".equals(lTypeArray[i]))
									{
										lDefaultArray[i] = Boolean.FALSE;
									}
									else if ("Boolean".equals(lTypeArray[i]))
									{
										lDefaultArray[i] = Boolean.FALSE;
									}
									else
									{
										lDefaultArray[i] = null;
									}
								}
								
								lParam = new Bean();
								((Bean)lParam).put("in", "body");
								((Bean)lParam).put("name", "body");
								((Bean)lParam).put("description", lTranslation.translate("Parameter array with following types: ```" + StringUtil.toString(lTypeArray) + "```. The parameter names are: ```" + StringUtil.toString(lNameArray) + "```."));
								((Bean)lParam).put("example", lDefaultArray);
								((Bean)lParam).put("required", "true");

								// lActionCall always refers to the bean built in this iteration,
								// which the result check below may adjust.
								lActionCall = new Bean();
								lActionCall.put("tags", new String[] {lObjectTag});
								lActionCall.put("summary", lTranslation.translate("Action call"));
								lActionCall.put("description", lAction.get("DESCRIPTION"));
								lActionCall.put("operationId", ("call_" + lObjectTag + "_" + lAction.get("ACTIONNAME")).toLowerCase());
								lActionCall.put("consumes", new String[] {"application/json"});
								lActionCall.put("produces", new String[] {"application/json"});
								lActionCall.put("responses", lResponses);
								lActionCall.put("parameters", new Object[] {lParam});

								lOperations.put("post", lActionCall);
							}
							
							// A RESULT of "void", in any case, is treated like a missing result.
							lDescription = (String)lAction.get("RESULT");
							
							if ("void".equalsIgnoreCase(lDescription))
							{
								lDescription = null;
							}
							
							if (StringUtil.isEmpty(lDescription))
							{
								lAction.put("RESULT_VOID", lActionVoid);
								lAction.put("RESULT_SECTION", lActionSection);
							}
							else
							{
								final Bean lResultBean = new Bean();
								lResultBean.put("RESULT", lDescription);
								
								lAction.put("RESULT_VOID", lActionSection);
								lAction.put("RESULT_SECTION", new ArrayUtil(new IBean[] {lResultBean}));
								
								// A result of IFileHandle switches the action's produces type to
								// application/octet-stream.
								if (lDescription.equals("IFileHandle"))
								{
									lActionCall.put("produces", new String[] {"application/octet-stream"});
								}
							}

							// Every action reaches this point with one operation, so its path is
							// always registered.
							if (lOperations.size() > 0)
							{
								lPaths.put("/" + lObjectTag + "/" + lActionZoneName + "/" + lAction.get("ACTIONNAME"), lOperations);
							}
						}
						
						lBean = new Bean();
						lBean.put("ACTIONS", lActionList);

						// Like DATA_SECTION, ACTIONS_SECTION is a one-element list when actions
						// exist and null otherwise.
						lService.put("ACTIONS_SECTION", new ArrayUtil(new IBean[] {lBean}));
					}
					else
					{
						lService.put("ACTIONS_SECTION", null);
					}
				}
			}
			
			// For "rtf" the template is filled from the enriched application bean; the Swagger
			// tables built above are not used in this branch.
			if ("rtf".equals(pOutputFormat))
			{
				lTemplate = getVisionXTemplate(lApplication, "RESTServices").getInputStream();
				
				RtfWorker lRtfWorker = new RtfWorker();
				
				lRtfWorker.loadDocument(lTemplate);
				
				lRtfWorker.fillInData(new BeanNode(pApplication));
				
				RemoteFileHandle lTmpFileHandle = new RemoteFileHandle(lTranslation.translate("RESTServices") + "_" + lApplication + ".rtf");
				
				OutputStream lOutputStream = null;
				
				try
				{
					lOutputStream = lTmpFileHandle.getOutputStream();
		
					lRtfWorker.saveDocument(lOutputStream);
				}
				finally
				{
					try
					{
						lOutputStream.close();
					}
					catch (Exception e)
					{
						// nothing to do
					}
				}
				
				return lTmpFileHandle;
			}
			else if ("swagger".equals(pOutputFormat))
			{
				//First, output to file
				
				File lFile = new File(AppManager.getInstance(lApplication).getApplicationZone().getDirectory(), "/WebContent/restapi.json");
				
				// restapi.json under the application zone's WebContent folder is created or
				// overwritten on every Swagger export.
				FileOutputStream fos = new FileOutputStream(lFile);
				
				try
				{
					ObjectMapper lMapper = JSONUtil.createObjectMapper();

					// The host comes from the application URL; empty or unparsable values fall
					// back to "localhost".
					String lHost = (String)pApplication.get("URL");
					
					if (StringUtil.isEmpty(lHost))
					{
						lHost = "localhost";
					}
					else
					{
						try
						{
							URL lURL = new URL(lHost);
							lHost = lURL.getHost();
							
							int lPort = lURL.getPort();
							
							if (lPort > 0 && lPort != 80)
							{
								lHost += ":" + lPort;
							}
						}
						catch (Exception e)
						{
							lHost = "localhost";
						}
					}
					

					// Placeholders in the Swagger template are replaced textually; tags, paths and
					// definitions are inserted as JSON produced by the same ObjectMapper.
					Hashtable lReplacements = new Hashtable();
					// Without a TITLE, the title is derived from APPNAME via
					// convertMemberNameToText.
					lReplacements.put("[APP_TITLE]", CommonUtil.nvl((String)pApplication.get("TITLE"), StringUtil.convertMemberNameToText((String)pApplication.get("APPNAME"))));
					lReplacements.put("[APP_VERSION]", CommonUtil.nvl((String)pApplication.get("VERSION"), ""));
					lReplacements.put("[APP_NAME]", (String)pApplication.get("APPNAME"));
					lReplacements.put("[DESCRIPTION]", CommonUtil.nvl((String)pApplication.get("DESCRIPTION"), ""));
					lReplacements.put("[USER_EMAIL]", CommonUtil.nvl((String)pApplication.get("USER_EMAIL"), ""));
					
					lReplacements.put("[TAGS]", lMapper.writeValueAsString(lTags.toArray(new Object[lTags.size()])));
					lReplacements.put("[PATH]", lMapper.writeValueAsString(lPaths));
					lReplacements.put("[DEFINITIONS]", lMapper.writeValueAsString(lDefinitions));
					lReplacements.put("[HOST]", lHost);
					
					lSwaggerTemplate = AppManager.getVisionX().getTemplate("/application/template/swagger/APIdoc", "/swagger/restapi.json");
					
					FileUtil.replace(lSwaggerTemplate, fos, lReplacements, "UTF-8", "UTF-8");
					
					// The stream must be closed before the file is read back, otherwise readTree
					// could see content that has not been flushed.
					CommonUtil.close(fos);
					
					//Reformat json
					
					JsonNode lJSON = lMapper.readTree(lFile);
					
					// Parsing and rewriting the file replaces the template's layout with
					// pretty-printed JSON; a template that does not yield valid JSON after
					// replacement fails here.
					lMapper.writerWithDefaultPrettyPrinter().writeValue(lFile, lJSON);
				}
				finally
				{
					CommonUtil.close(fos);
				}
			}
			
			// Reached for "swagger" and for any other format value; only the "rtf" branch returns
			// a file handle.
			return null;
		}
		finally
		{
			// Both template streams are closed independently, so a failure closing one does not
			// skip the other.
			if (lTemplate != null)
			{
				try
				{
					lTemplate.close();
				}
				catch (Exception e)
				{
					//Nothing to do
				}
			}
			
			if (lSwaggerTemplate != null)
			{
				try
				{
					lSwaggerTemplate.close();
				}
				catch (Exception e)
				{
					//Nothing to do
				}
			}
		}
	}
	
	/**
	 * Saves a template document to an available file.
	 * 
	 * @param pDocument the RTF document to save
	 * @param pAppManager the application manager
	 * @param pBaseName the base name of the file
	 * @return the file handle to the template file
	 * @throws IOException if saving fails
	 */
	private IFileHandle saveTemplateDocument(RtfDocument pDocument, AppManager pAppManager, String pBaseName) throws IOException
	{
		// The target file comes from getAvailableTemplateFile for the given base name; the
		// returned handle wraps that file, not a temporary copy.
		File file = getAvailableTemplateFile(pAppManager, pBaseName);
		OutputStream out = new FileOutputStream(file);
		
		try
		{
			pDocument.writeDocument(out);
		}
		finally
		{
			try
			{
				out.close();
			}
			catch (Exception e)
			{
				// nothing to do
			}
		}
		
		return new RemoteFileHandle(file);
	}
	
	/**
	 * Creates a template for a report for a list of data.
	 * 
	 * @param pAppName the application name
	 * @param pFileName the file name
	 * @param pTableInfo the table to use
	 * @param pQueryDetails a list of query detail tables, which should be included
	 * @return the file handle to the template
	 * @throws Exception if something fails
	 */
	public IFileHandle createListReportTemplate(String pAppName, String pFileName, TableInfo pTableInfo, String[] pQueryDetails) throws Exception
	{
		// The list template is one table: a header row of labels, a body row of placeholders, and
		// a closing row that repeats the loop marker.
		AppManager lAppManager = AppManager.getInstance(pAppName);
		
		ColumnInfo[] lColumns = pTableInfo.getColumnInfos();
		
		// A table without columns is rejected before any document is created.
		if (lColumns == null || lColumns.length == 0)
		{
			throw new IllegalArgumentException("Can't create a report template without columns!");
		}
		
		// The document title is the formatted data book name; header, footer, logo and margins
		// come from createReportDocument.
		RtfDocument lDocument = createReportDocument(lAppManager, StringUtil.formatInitCap(pTableInfo.getDataBookName()));  
		
		// One table column per report column, stretched to full width, with header rows kept
		// together by setCellsFitPage.
		Table lTable = new Table(lColumns.length);
		lTable.setWidth(100);
		lTable.setCellsFitPage(true);
		lTable.setPadding(10);
		
		RtfCell lCell;
		RtfFont lFontHeader = new RtfFont("Arial", 12, 1);
		RtfFont lFontBody = new RtfFont("Arial", 11, 0);
		RtfFont lFontValues = new RtfFont("Arial", 11, 512);
		
		//fill headers
		
		for (int i = 0; i < lColumns.length; i++)
		{
			lCell = new RtfCell(new Chunk(lColumns[i].getLabel(), lFontHeader));
			lCell.setBorders(new RtfBorderGroup(15, 1, 1, Color.BLACK));
			lCell.setBackgroundColor(new Color(219, 229, 241));

			lTable.addCell(lCell);
		}
		
		// endHeaders marks the label row as the table header, separating it from the body rows
		// added next.
		lTable.endHeaders();
		
		//fill body
		
		for (int i = 0; i < lColumns.length; i++)
		{
			// The first body cell starts with [LOOP@<databook>] ahead of its column placeholder,
			// so the loop opens at the start of the data row.
			if (i == 0)
			{
				lCell = new RtfCell(new Chunk("[LOOP@" + pTableInfo.getDataBookName() + "][" + formatColumnName(lColumns[i]) + "]", lFontBody));
			}
			else
			{
				lCell = new RtfCell(new Chunk("[" + formatColumnName(lColumns[i]) + "]", lFontBody));
			}
			
			lCell.setBorders(new RtfBorderGroup(15, 1, 1, Color.BLACK));
			
			lTable.addCell(lCell);
		}
		
		// The third row repeats the same loop marker in its first cell, closing the loop started
		// in the data row; the other cells hold "x" in the values font.
		for (int i = 0; i < lColumns.length; i++)
		{
			if (i == 0)
			{
				lCell = new RtfCell(new Chunk("[LOOP@" + pTableInfo.getDataBookName() + "]", lFontBody));
			}
			else
			{
				lCell = new RtfCell(new Chunk("x", lFontValues));
			}
			
			lTable.addCell(lCell);
		}
		
		lDocument.add(new RtfTable(lDocument, lTable));
		
		// Each query detail becomes its own paragraph with a "[name]" placeholder below the table.
		if (pQueryDetails != null)
		{
			Paragraph lParagraph;
			
			for (String lQueryDetail : pQueryDetails)
			{
				lParagraph = new Paragraph(new Chunk("[" + lQueryDetail + "]", lFontBody));
				
				lDocument.add(new RtfParagraph(lDocument, lParagraph));
			}
		}
		
		// Saved as "<pFileName>$<FormattedDataBook>List.rtf".
		return saveTemplateDocument(lDocument, lAppManager, pFileName + "$" + StringUtil.formatInitCap(pTableInfo.getDataBookName()) + "List.rtf"); 
	}
	
	/**
	 * Creates a template for a report for a master-detail.
	 * 
	 * @param pAppName the application name
	 * @param pFileName the file name
	 * @param pMasterTableInfo the master table to use
	 * @param pDetailTableInfo the detail table to use
	 * @param masterDetailOnOnePage whether page breaks are added between the master records
	 * @param pQueryDetails a list of query detail tables, which should be included
	 * @return the file handle to the template
	 * @throws Exception if something fails
	 */
	public IFileHandle createMasterDetailReportTemplate(
			String pAppName, 
			String pFileName, 
			TableInfo pMasterTableInfo, 
			TableInfo pDetailTableInfo, 
			Boolean masterDetailOnOnePage, 
			String[] pQueryDetails) throws Exception
	{
		// Both column sets are checked before the document is created, so an empty master or
		// detail table produces no file.
		AppManager lAppManager = AppManager.getInstance(pAppName);
		
		ColumnInfo[] lMasterColumns = pMasterTableInfo.getColumnInfos();
		ColumnInfo[] lDetailColumns = pDetailTableInfo.getColumnInfos();
		
		if (lMasterColumns == null || lMasterColumns.length == 0)
		{
			throw new IllegalArgumentException("Can't create a report template without master columns!");
		}
		
		if (lDetailColumns == null || lDetailColumns.length == 0)
		{
			throw new IllegalArgumentException("Can't create a report template without detail columns!");
		}

		TranslationMap lTranslation = LifeCycleUtil.getTranslation();
		RtfDocument lDocument = createReportDocument(lAppManager, StringUtil.formatInitCap(pMasterTableInfo.getDataBookName()) + " " + lTranslation.translate("and") + " " + StringUtil.formatInitCap(pDetailTableInfo.getDataBookName()));  
		
		RtfCell lCell;
		RtfFont lFontHeader = new RtfFont("Arial", 12, 1);
		RtfFont lFontBody = new RtfFont("Arial", 11, 0);
		RtfFont lFontValues = new RtfFont("Arial", 11, 512);
		Table lTable;

		// The master loop marker is written here and again at the end, so the master key/value
		// table, the detail table and the optional page break all repeat per master record.
		lDocument.add(new RtfChunk(lDocument, new Chunk("[LOOP@" + pMasterTableInfo.getDataBookName() + "]", lFontBody)));
		
		// The master record is shown as a two-column label/value table at 70% width, split 30 to
		// 70.
		lTable = new Table(2);
		lTable.setPadding(10);
		lTable.setAlignment(Table.ALIGN_LEFT);
		lTable.setWidth(70);
		
		lTable.setWidths(new float[] {30, 70});
		
		//fill headers and body
		
		for (int i = 0; i < lMasterColumns.length; i++)
		{
			lCell = new RtfCell(new Chunk(lMasterColumns[i].getLabel(), lFontHeader));
			lCell.setBorders(new RtfBorderGroup(15, 1, 1, Color.BLACK));
			lCell.setBackgroundColor(new Color(219, 229, 241));

			lTable.addCell(lCell);
			
			lCell = new RtfCell(new Chunk("[" + formatColumnName(lMasterColumns[i]) + "]", lFontBody));
			lCell.setBorders(new RtfBorderGroup(15, 1, 1, Color.BLACK));
			
			lTable.addCell(lCell);
		}

		lDocument.add(new RtfTable(lDocument, lTable));
		
		// The detail table follows the same three-row pattern as the list template, nested inside
		// the master loop.
		lTable = new Table(lDetailColumns.length);
		lTable.setWidth(100);
		lTable.setCellsFitPage(true);
		lTable.setPadding(10);

		//fill headers
		
		for (int i = 0; i < lDetailColumns.length; i++)
		{
			lCell = new RtfCell(new Chunk(lDetailColumns[i].getLabel(), lFontHeader));
			lCell.setBorders(new RtfBorderGroup(15, 1, 1, Color.BLACK));
			lCell.setBackgroundColor(new Color(225, 225, 225));

			lTable.addCell(lCell);
		}
		
		lTable.endHeaders();
		
		//fill body
		
		for (int i = 0; i < lDetailColumns.length; i++)
		{
			if (i == 0)
			{
				lCell = new RtfCell(new Chunk("[LOOP@" + pDetailTableInfo.getDataBookName() + "][" + formatColumnName(lDetailColumns[i]) + "]", lFontBody));
			}
			else
			{
				lCell = new RtfCell(new Chunk("[" + formatColumnName(lDetailColumns[i]) + "]", lFontBody));
			}
			
			lCell.setBorders(new RtfBorderGroup(15, 1, 1, Color.BLACK));
			
			lTable.addCell(lCell);
		}
		
		for (int i = 0; i < lDetailColumns.length; i++)
		{
			if (i == 0)
			{
				lCell = new RtfCell(new Chunk("[LOOP@" + pDetailTableInfo.getDataBookName() + "]", lFontBody));
			}
			else
			{
				lCell = new RtfCell(new Chunk("x", lFontValues));
			}
			
			lTable.addCell(lCell);
		}
		
		lDocument.add(new RtfTable(lDocument, lTable));

		// When the flag is true, a page break bracketed by two [LOOP@NEWPAGE] markers is inserted
		// after every master record.
		if (masterDetailOnOnePage)
		{
			//page break after each master record
			
			lDocument.add(new RtfChunk(lDocument, new Chunk("[LOOP@NEWPAGE]", lFontBody)));
			lDocument.add(new RtfNewPage(lDocument));
			lDocument.add(new RtfChunk(lDocument, new Chunk("[LOOP@NEWPAGE]", lFontBody)));
		}
		
		// Closes the master loop opened at the top of the document.
		lDocument.add(new RtfChunk(lDocument, new Chunk("[LOOP@" + pMasterTableInfo.getDataBookName() + "]", lFontBody)));
		
		if (pQueryDetails != null)
		{
			Paragraph lParagraph;
			
			for (String lQueryDetail : pQueryDetails)
			{
				lParagraph = new Paragraph(new Chunk("[" + lQueryDetail + "]", lFontBody));
				
				lDocument.add(new RtfParagraph(lDocument, lParagraph));
			}
		}
		
		// Saved as "<pFileName>$<Detail>_<Master>MasterDetail.rtf", with the detail name first.
		return saveTemplateDocument(lDocument, lAppManager, pFileName + "$" + StringUtil.formatInitCap(pDetailTableInfo.getDataBookName()) + "_" + StringUtil.formatInitCap(pMasterTableInfo.getDataBookName()) + "MasterDetail.rtf"); 
	}
	
	/**
	 * Creates a template for a report for a form.
	 * 
	 * @param pAppName the application name
	 * @param pFileName the file name
	 * @param pTableInfos the master detail structure
	 * @param pQueryDetails a list of query detail tables, which should be included
	 * @return the file handle to the template
	 * @throws Exception if something fails
	 */
	public IFileHandle createFormReportTemplate(String pAppName, String pFileName, TableInfo[] pTableInfos, String[] pQueryDetails) throws Exception
	{
		// pTableInfos[0] is the master; every further entry becomes its own detail table. Only the
		// master's columns are checked for emptiness.
		AppManager lAppManager = AppManager.getInstance(pAppName);
		
		TableInfo lMasterTable = pTableInfos[0];
		
		ColumnInfo[] lColumns = lMasterTable.getColumnInfos();
		
		if (lColumns == null || lColumns.length == 0)
		{
			throw new IllegalArgumentException("Can't create a report template without columns!");
		}
		
		RtfDocument lDocument = createReportDocument(lAppManager, StringUtil.formatInitCap(lMasterTable.getDataBookName()));  
		
		RtfCell lCell;
		Table lTable;
		TableInfo lDetailTable;
		RtfFont lFontHeader = new RtfFont("Arial", 12, 1);
		RtfFont lFontBody = new RtfFont("Arial", 11, 0);
		RtfFont lFontValues = new RtfFont("Arial", 11, 512);
		
		lTable = new Table(2);
		lTable.setPadding(10);
		lTable.setAlignment(Table.ALIGN_LEFT);
		lTable.setWidth(70);
		
		lTable.setWidths(new float[] {30, 70});
		
		// The master record fills a label/value table as in the master-detail template, but
		// without a surrounding loop.
		for (int i = 0; i < lColumns.length; i++)
		{
			lCell = new RtfCell(new Chunk(lColumns[i].getLabel(), lFontHeader));
			lCell.setBorders(new RtfBorderGroup(15, 1, 1, Color.BLACK));
			lCell.setBackgroundColor(new Color(219, 229, 241));

			lTable.addCell(lCell);
			
			lCell = new RtfCell(new Chunk("[" + formatColumnName(lColumns[i]) + "]", lFontBody));
			lCell.setBorders(new RtfBorderGroup(15, 1, 1, Color.BLACK));
			
			lTable.addCell(lCell);
		}

		lDocument.add(new RtfChunk(lDocument, new Chunk("x", new RtfFont("Arial", 1, 512))));
		lDocument.add(new RtfTable(lDocument, lTable));
		
		String lLoopName;
		ArrayUtil lLoopNames = new ArrayUtil();
		
		// Detail tables start at index 1. A newline is inserted once, before the first detail
		// table only.
		for (int t = 1; t < pTableInfos.length; t++)
		{
			if (t == 1)
			{
				lDocument.add(new RtfChunk(lDocument, Chunk.NEWLINE));
			}
			
			lDetailTable = pTableInfos[t];
			
			lColumns = lDetailTable.getColumnInfos();
			
			lTable= new Table(lColumns.length);
			lTable.setWidth(100);
			lTable.setCellsFitPage(true);
			lTable.setPadding(10);

			//fill headers
			
			for (int i = 0; i < lColumns.length; i++)
			{
				lCell = new RtfCell(new Chunk(lColumns[i].getLabel(), lFontHeader));
				lCell.setBorders(new RtfBorderGroup(15, 1, 1, Color.BLACK));
				lCell.setBackgroundColor(new Color(225, 225, 225));
	
				lTable.addCell(lCell);
			}
			
			lTable.endHeaders();
			
			//fill body
			
			lLoopName = getUniqueLoopName(lLoopNames, lDetailTable.getDataBookName());
			
			// Loop names are made unique through lLoopNames, which is shared across all detail
			// tables, so the same data book listed twice still gets distinct markers.
			for (int i = 0; i < lColumns.length; i++)
			{
				if (i == 0)
				{
					// The first cell holds the loop marker, an empty chunk and the placeholder as
					// separate chunks of one phrase, rather than one concatenated chunk as in the
					// other templates.
					Phrase lPhrase = new Phrase("[LOOP@" + lLoopName + "]", lFontBody);
					
					lPhrase.add(new Chunk("", lFontBody));
					lPhrase.add(new Chunk("[" + formatColumnName(lColumns[i]) + "]", lFontBody));
					
					lCell = new RtfCell(lPhrase);
				}
				else
				{
					lCell = new RtfCell(new Chunk("[" + formatColumnName(lColumns[i]) + "]", lFontBody));
				}
				
				lCell.setBorders(new RtfBorderGroup(15, 1, 1, Color.BLACK));
				
				lTable.addCell(lCell);
			}
			
			for (int i = 0; i < lColumns.length; i++)
			{
				if (i == 0)
				{
					lCell = new RtfCell(new Chunk("[LOOP@" + lLoopName + "]", lFontBody));
				}
				else
				{
					lCell = new RtfCell(new Chunk("x", lFontValues));
				}
				
				lTable.addCell(lCell);
			}
			
			lDocument.add(new RtfTable(lDocument, lTable));
		}


		
		// An empty paragraph is added first, separating the query detail placeholders from the
		// last table.
		if (pQueryDetails != null)
		{
			Paragraph lParagraph;
			
			lDocument.add(new RtfParagraph(lDocument, new Paragraph()));
			
			for (String lQueryDetail : pQueryDetails)
			{
				lParagraph = new Paragraph(new Chunk("[" + lQueryDetail + "]", lFontBody));
				
				lDocument.add(new RtfParagraph(lDocument, lParagraph));
			}
		}
		
		// Saved as "<pFileName>$<FormattedMaster>Form.rtf".
		return saveTemplateDocument(lDocument, lAppManager, pFileName + "$" + StringUtil.formatInitCap(lMasterTable.getDataBookName()) + "Form.rtf"); 
	}

	/**
	 * Creates a report document with header, footer.
	 * 
	 * @param pAppManager the application manager
	 * @param pTitle the title of the document
	 * @return the {@link RtfDocument}
	 * @throws Exception if something fails
	 */
	private RtfDocument createReportDocument(AppManager pAppManager, String pTitle) throws Exception
	{
		// Every generated template starts from this document: fixed margins, plain RTF settings, a
		// header with title and logo, and a footer with page numbering.
		RtfDocument lDocument = new RtfDocument();
		
		RtfDocumentHeader lDocumentHeader = lDocument.getDocumentHeader();
		lDocumentHeader.getPageSetting().setMarginLeft(1416);		//in TWIPS 20 TWIPS = 1 POINT
		lDocumentHeader.getPageSetting().setMarginRight(1416);		//in TWIPS 20 TWIPS = 1 POINT
		lDocumentHeader.getPageSetting().setMarginTop(1700);		//in TWIPS 20 TWIPS = 1 POINT
		lDocumentHeader.getPageSetting().setMarginBottom(1274);		//in TWIPS 20 TWIPS = 1 POINT
		
		RtfDocumentSettings lDocumentSettings = lDocument.getDocumentSettings();
		lDocumentSettings.setAlwaysUseUnicode(false);
		lDocumentSettings.setImageWrittenAsBinary(false);
		lDocumentSettings.setImagePDFConformance(false);

		
		// The header table has two columns: the title cell next to the right-aligned logo,
		// followed by a second row made of the same bordered filler cell added twice.
		Table lTable = new Table(2, 1);
		lTable.setWidth(101);		//in %

		RtfCell lCell = new RtfCell();
		lCell.add(new Chunk(pTitle, new RtfFont("Arial", 18, 1)));
		lCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
	
		// The application's own report.png takes precedence; when it is missing, the one in the
		// VisionX resources is used. Image.getInstance fails if neither exists.
		File lImage = new File(pAppManager.getResourcesDir(), "/application/reports/report.png");
		
		if (lImage.exists() == false)
		{
			AppManager lVisionX = AppManager.getVisionX();
			lImage = new File(lVisionX.getResourcesDir(), "/application/reports/report.png");
		}
		
		RtfCell lCell1 = new RtfCell();
		lCell1.add(Image.getInstance(lImage.getAbsolutePath()));
		lCell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
		
		RtfCell lCell2 = new RtfCell();
		lCell2.setBorders(new RtfBorderGroup(2, 1, 1, Color.BLACK));
		lCell2.add(new Paragraph("x", new RtfFont("Arial", 5, 512)));
		
		lTable.addCell(lCell);
		lTable.addCell(lCell1);
		lTable.addCell(lCell2);
		lTable.addCell(lCell2);
		
		// The footer holds an empty bordered cell and a right-aligned "page / total pages" cell
		// built from RTF field codes.
		Table lFooterTable = new Table(2, 1);
		lFooterTable.setWidth(101);		//in %
		
		lCell = new RtfCell();
		lCell.setBorders(new RtfBorderGroup(1, 1, 1, Color.BLACK));
		
		RtfFont lFont = new RtfFont("Arial", 11, 0);
		
		RtfPageNumber lPageNumberField = new RtfPageNumber(lFont);
		RtfTotalPageNumber lTotalPageField = new RtfTotalPageNumber(lFont);
		
		lCell1 = new RtfCell();
		lCell1.add(lPageNumberField);
		lCell1.add(new Chunk(" / ", lFont));
		lCell1.add(lTotalPageField);
		
		lCell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
		lCell1.setBorders(new RtfBorderGroup(1, 1, 1, Color.BLACK));
		
		lFooterTable.addCell(lCell);
		lFooterTable.addCell(lCell1);
		
		// The header table is marked for the header and the footer table typed as footer before
		// both are attached to the document header.
		RtfHeaderFooter lHeader = new RtfHeaderFooter(lTable);
		lHeader.setInHeader(true);
		
		RtfHeaderFooter lFooter = new RtfHeaderFooter(lFooterTable);
		lFooter.setType(RtfHeaderFooter.TYPE_FOOTER);
		
		lDocumentHeader.setHeader(lHeader);
		lDocumentHeader.setFooter(lFooter);
	
		return lDocument;
	}
	
	/**
	 * Removes HTML tags of a text and adds new lines for breaks.
	 * 
	 * @param pText the text to translate
	 * @return the translated text
	 */
	private String htmlToText(String pText)
	{
		// Null input returns null, so callers can pass unset bean values straight through.
		if (pText != null)
		{
			// Javadoc-style content is replaced first, then raw newlines become spaces, so line
			// breaks in the result come only from the HTML markup that the renderer interprets.
			pText = HelpStorage.replaceJavadoc(pText).replace("\n", " ");
			
			Source lSource = new Source(pText);
			
			Renderer lRenderer = lSource.getRenderer();
			// An unlimited line length stops the renderer from wrapping long text, leaving line
			// breaking to the RTF template.
			lRenderer.setMaxLineLength(Integer.MAX_VALUE);
			
			return lRenderer.toString();
		}
		
		return null;
	}
	
	/**
	 * Gets if an option is enabled.
	 * 
	 * @param pOptions the options
	 * @param pKey the key of the option
	 * @return <code>true</code> if the option is not available or enabled
	 */
	private boolean isOptionEnabled(HashMap<String, String> pOptions, String pKey)
	{
		// An absent key counts as enabled, so features are on by default.
		if (pOptions.containsKey(pKey) == false)
		{
			return true;
		}
		
		// A present value is parsed with Boolean.parseBoolean: "true" in any case enables, while
		// "yes", "1" or an empty value disable.
		return Boolean.parseBoolean(pOptions.get(pKey));
	}
	
}	// RtfReport
