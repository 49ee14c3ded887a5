package com.obnodor.visionx.server.object.report;

import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.beans.report.ColumnInfo;
import com.obnodor.visionx.beans.report.TableInfo;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.server.object.LicenseAccess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipOutputStream;

import jvx.rad.io.IFileHandle;
import jvx.rad.io.RemoteFileHandle;

/**
 * The <code>XmlReport</code> provides methods to create XML report templates.
 */
public final class XmlReport extends AbstractReport
{
    /** a new instance. */
    public XmlReport()
    {
        // Creating an instance requires the XML reporting feature to be licensed.
        LicenseAccess.checkFeature(ProductFeature.XmlReporting);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected String getReportExtension()
    {
        return "xml";
    }
    
    /**
     * Loads a report template.
     * 
     * @param pAppName the application name
     * @param pTemplateName the template name to load
     * @return the template as IFileHandle
     * @throws Exception if loading fails
     */
    @Override
    public IFileHandle getReportTemplate(String pAppName, String pTemplateName) throws Exception
    {
        AppManager appManager = AppManager.getInstance(pAppName);
        File zoneDirectory = appManager.getApplicationZone().getDirectory();
        
        File templateFile = new File(pTemplateName);
        
        // A given path is used as is only if it exists and lies inside the application zone.
        // Otherwise only its file name is kept and looked up under the zone's reports/screens
        // folder, so a caller cannot read files outside the zone.
        if (!templateFile.exists() || !isInDirectory(zoneDirectory, templateFile))
        {
            templateFile = new File(zoneDirectory, "/reports/screens/" + FileUtil.getName(pTemplateName));
        }
        
        if (templateFile.exists())
        {
            // The schema must sit beside the template, with the same base name and an ".xsd"
            // extension. A template without its schema is never returned.
            File schemaFile = new File(FileUtil.removeExtension(templateFile.getAbsolutePath()) + ".xsd");
            
            if (!schemaFile.exists())
            {
                throw new IOException("Schema '" + schemaFile.getName() + "' could not be found!");
            }
            
            RemoteFileHandle remoteFileHandle = new RemoteFileHandle();
            
            OutputStream zipOS = remoteFileHandle.getOutputStream();
            
            FileUtil.zip(zipOS,
                               ZipOutputStream.STORED,
                               new String[] {templateFile.getParent()},
                               new String[] {"*/" + templateFile.getName(),
                                             "*/" + schemaFile.getName()});
            
            // Closing the stream finishes the zip before the handle is named and handed out.
            zipOS.close();
            
            // Example: "Orders.xml" is delivered as "Orders.zip".
            remoteFileHandle.setFileName(FileUtil.removeExtension(templateFile.getName()) + ".zip");
            
            return remoteFileHandle;
        }
        else
        {
            throw new IOException("Report '" + pTemplateName + "' could not be found!");
        }
    }
    
    /**
     * Saves a report template.
     * 
     * @param pAppName the application name
     * @param pFile the file handle with template content
     * @param pTemplateName the template name to save
     * @throws Exception if saving fails
     */
    @Override
    public void setReportTemplate(String pAppName, IFileHandle pFile, String pTemplateName) throws Exception
    {
        String fileExtension = FileUtil.getExtension(pFile.getFileName());
        
        if (fileExtension != null && "zip".equalsIgnoreCase(fileExtension))
        {
            List<String> zipEntryList;
            
            try
            {
                zipEntryList = FileUtil.listZipEntries(pFile.getInputStream());
            }
            catch (IOException ioe)
            {
                // Any read failure is reported as an unsupported archive, and the original cause
                // is dropped.
                throw new IOException("Only .zip archives are supported!");
            }
            
            // At this moment we only accept two entries, the xsd and xml.
            if (zipEntryList.size() != 2)
            {
                throw new IOException("Archive must contain a .xml and .xsd file!");
            }
            
            String firstEntry  = zipEntryList.get(0);
            String secondEntry = zipEntryList.get(1);
            
            // Both entries must share one base name, such as "Report.xml" and "Report.xsd". The
            // base name must also equal the file name of the target template, without its
            // directory or extension.
            if (!FileUtil.removeExtension(firstEntry).equals(FileUtil.removeExtension(secondEntry)))
            {
                throw new IOException("Archive must contain xml and xsd file with the same name!");
            }
            
            String templateFile = FileUtil.removeExtension(FileUtil.getName(pTemplateName));
            String entryName = FileUtil.removeExtension(firstEntry);
            
            if (!entryName.equals(templateFile))
            {
                throw new IOException("Archive contains an invalid template!");
            }
            
            String firstExtension = FileUtil.getExtension(firstEntry);
            String secondExtension = FileUtil.getExtension(secondEntry);
            
            if (firstExtension != null)
            {
                firstExtension = firstExtension.toLowerCase();
                
                if (secondExtension != null)
                {
                    secondExtension = secondExtension.toLowerCase();
                    
                    // Both extensions are lowercased here, so ".XML" and ".Xsd" are accepted. An
                    // archive that passes this check is unpacked as a whole into the zone's
                    // reports/screens folder, where it may replace existing files of the same
                    // name.
                    if (!(("xml".equals(firstExtension) && "xsd".equals(secondExtension)) ||
                          ("xsd".equals(firstExtension) && "xml".equals(secondExtension))))
                    {
                        throw new IOException("Archive must contain a .xml and .xsd file!");
                    }
                    
                    AppManager appManager = AppManager.getInstance(pAppName);

                    FileUtil.unzip(pFile.getInputStream(), 
                                         new File(appManager.getApplicationZone().getDirectory(),
                                         "/reports/screens/"),
                                         new String[0]);
                    return;
                }
            }
            
            // Reached when either entry has no extension at all.
            throw new IOException("Archive must contain a .xml and .xsd file!");
        }
        else
        {
            throw new IOException("Only .zip archives are supported!");
        }
    }

    /**
     * Checks whether the given file is located within the given directory.
     * 
     * @param pDirectory the directory
     * @param pFile the file
     * @return <code>true</code> if the file is located within the directory
     * @throws IOException if the canonical paths cannot be determined
     */
    private static boolean isInDirectory(File pDirectory, File pFile) throws IOException
    {
        String dir = pDirectory.getCanonicalPath();
        String path = pFile.getCanonicalPath();
        
        // Appending the separator before the prefix test keeps a sibling such as "zone2" from
        // matching directory "zone". Canonical paths resolve ".." and links first, so a name that
        // climbs out of the zone fails the test.
        return path.startsWith(dir.endsWith(File.separator) ? dir : dir + File.separator);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected File getNotExistingFile(File pFile)
    {
        // New names use a bracketed counter, which is the "(n)" form that the suffix extraction
        // relies on.
        return FileUtil.getNotExistingFile(pFile, "(", ")");
    }
    
    /**
     * Stores the given xml declaration as XML file under the given path.
     *
     * @param pDeclaration the xml declaration
     * @param pTarget the target
     * @throws IOException if the xml declaration cannot be written to the target
     */
    private void writeXmlFile(XmlNode pDeclaration, File pTarget) throws IOException
    {
        FileOutputStream fos = new FileOutputStream(pTarget);
        XmlWorker worker = new XmlWorker();

        try
        {
            worker.write(fos, pDeclaration);
        }
        finally
        {
            // A failure while closing is ignored, so an exception from write is the one that
            // reaches the caller.
            try
            {
                fos.close();
            }
            catch (Exception e)
            {
                // ignore
            }
        }
    }
    
    /**
     * Save the template and schema file.
     * 
     * @param pTemplateXML the Template as XML
     * @param pDataXML the data scheme as XML
     * @param pAppManager the application manager
     * @param pTemplateName the name of the template
     * @return the template
     * @throws IOException if template or scheme cannot be saved
     */
    private IFileHandle saveTemplateFiles(XmlNode pTemplateXML, XmlNode pDataXML, 
                                          AppManager pAppManager, 
                                          String pTemplateName) throws IOException
    {
        // The file name comes from getAvailableTemplateFile. The schema is then derived from that
        // final name, so the xml and xsd pair always stays matched even if the name was changed to
        // avoid a clash.
        File templateFile = getAvailableTemplateFile(pAppManager, pTemplateName);
        
        writeXmlFile(pTemplateXML, templateFile);
        
        File schemeFile = new File(templateFile.getParentFile(), 
                                   FileUtil.removeExtension(templateFile.getName()) + ".xsd");
        
        writeXmlFile(pDataXML, schemeFile);
        
        return new RemoteFileHandle(templateFile);
    }
    
    /**
     * Generates an element &lt;complexType&gt; with the sub-element &lt;sequence&gt; for the provided parent
     * node and returns the &lt;sequence&gt; node.
     * 
     * <pre>
     * &lt;xs:complexType&gt;
     *   &lt;xs:sequence&gt;
     *   &lt;/xs:sequence&gt;
     * &lt;/xs:complexType&gt;
     * </pre>
     * 
     * @param pParent the parent node
     * @return the &lt;sequence&gt; node
     */
    private XmlNode addComplexTypeSequence(XmlNode pParent)
    {
        XmlNode nodeComplexType = new XmlNode("xs:complexType");
        XmlNode nodeSequence = new XmlNode("xs:sequence");
        
        pParent.add(nodeComplexType);
        nodeComplexType.add(nodeSequence);
        
        return nodeSequence;
    }
    
    /**
     * Creates the xml scheme for the given columns
     * 
     * @param pMasterInfo the master table info object
     * @param pCalculatedFields the calculated fields
     * @param pFormReport is this a form report
     * @param pDetailInfos the table information
     * @return the created xml data scheme
     */
    private XmlNode createSchemaDocument(TableInfo pMasterInfo, String[] pCalculatedFields, boolean pFormReport, TableInfo... pDetailInfos)
    {
        XmlNode xmlSchema = XmlNode.createXmlDeclaration();
        
        // create schema tags
        XmlNode schemaTag = new XmlNode("xs:schema");
        schemaTag.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "xmlns:xs", "http://www.w3.org/2001/XMLSchema"));
        schemaTag.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "elementFormDefault", "qualified"));
        xmlSchema.add(schemaTag);

        String databookName    = pMasterInfo.getDataBookName();
        ColumnInfo[] columns   = pMasterInfo.getColumnInfos();

        // create master node
        XmlNode masterNode = new XmlNode("xs:element");
        masterNode.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "name", databookName));
        schemaTag.add(masterNode);
        
        XmlNode dataRowNode = new XmlNode("xs:element");
        dataRowNode.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "name", "DataRow"));
        
        // A form report describes exactly one master row. List and master-detail reports allow any
        // number of rows, including none.
        if (pFormReport)
        {
            dataRowNode.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "maxOccurs", "1"));
            dataRowNode.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "minOccurs", "1"));
        }
        else
        {
            dataRowNode.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "maxOccurs", "unbounded"));
            dataRowNode.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "minOccurs", "0"));
        }
        
        XmlNode masterSequenceNode = addComplexTypeSequence(masterNode);
        masterSequenceNode.add(dataRowNode);
        
        XmlNode dataRowSequenceNode = addComplexTypeSequence(dataRowNode);
        
        XmlNode columnNode;
        for (int i = 0; i < columns.length; i++)
        {
            // <xs:element name="name" type="xs:string" />
            columnNode = new XmlNode("xs:element");
            // Element names go through convertToMemberName, the same as the template paths, so
            // both documents name columns identically.
            columnNode.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "name", StringUtil.convertToMemberName(columns[i].getName())));
            columnNode.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "type", "xs:string"));
            dataRowSequenceNode.add(columnNode);
        }
        
        ArrayUtil aUsedDataBookNames = new ArrayUtil();
        
        // The Details element is only created when detail tables exist. A plain list schema
        // therefore has no empty Details node.
        if (pDetailInfos.length > 0)
        {
            XmlNode detailNode = new XmlNode("xs:element");
            detailNode.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "name", "Details"));
            dataRowSequenceNode.add(detailNode);
            
            XmlNode detailSequenceNode = addComplexTypeSequence(detailNode);
            
            TableInfo currentDetailInfo;
            String currentDetailDataBookName;
            String usedDetailName;
            
            for (int i = 0; i < pDetailInfos.length; i++)
            {
                currentDetailDataBookName = pDetailInfos[i].getDataBookName();
                
                // create unique detail tag names for form reports
                if (pFormReport)
                {
                    // Only form reports can hold the same detail databook more than once, so only
                    // they need unique tag names. List and master-detail reports use the plain
                    // databook name.
                    usedDetailName = getUniqueLoopName(aUsedDataBookNames, currentDetailDataBookName);
                    
                    if (!usedDetailName.equals(currentDetailDataBookName))
                    {
                       // getUniqueLoopName is expected to return a name of the form "name(n)".
                       // Only the number between the brackets is appended to the databook name, so
                       // a second "Orders" becomes a tag like "Orders1" without brackets. A result
                       // without brackets would make indexOf return -1 and the substring call
                       // fail.
                       usedDetailName = currentDetailDataBookName + usedDetailName.substring(usedDetailName.indexOf('(') + 1, usedDetailName.indexOf(')'));
                    }
                }
                else
                {
                    usedDetailName = currentDetailDataBookName;
                }

                currentDetailInfo = pDetailInfos[i];
                ColumnInfo[] detailColumns = currentDetailInfo.getColumnInfos();
                XmlNode currentDetailNode = new XmlNode("xs:element");
                currentDetailNode.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "name", usedDetailName));
                detailSequenceNode.add(currentDetailNode);

                XmlNode currentDetailDataRow = new XmlNode("xs:element");
                currentDetailDataRow.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "name", "DataRow"));
                currentDetailDataRow.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "maxOccurs", "unbounded"));
                currentDetailDataRow.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "minOccurs", "0"));
                
                XmlNode currentDetailSequenceNode = addComplexTypeSequence(currentDetailNode);
                currentDetailSequenceNode.add(currentDetailDataRow);
                
                XmlNode detailDataRowSequenceNode = addComplexTypeSequence(currentDetailDataRow);
                
                for (int j = 0; j < detailColumns.length; j++)
                {
                    // <xs:element name="name" type="xs:string" />
                    XmlNode detailColumnNode = new XmlNode("xs:element");
                    detailColumnNode.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "name", StringUtil.convertToMemberName(detailColumns[j].getName())));
                    detailColumnNode.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "type", "xs:string"));
                    detailDataRowSequenceNode.add(detailColumnNode);
                }
            }
        }

        // Handle calculated fields
        if (pCalculatedFields != null)
        {
            XmlNode calculatedRowNode = new XmlNode("xs:element");
            calculatedRowNode.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "name", "CalculatedFields"));
            calculatedRowNode.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "maxOccurs", "1"));
            calculatedRowNode.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "minOccurs", "1"));
            
            XmlNode calculatedSequence = addComplexTypeSequence(calculatedRowNode);
            
            for (String calculatedColumn : pCalculatedFields)
            {
                XmlNode detailColumnNode  = new XmlNode("xs:element");
                detailColumnNode.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "name", StringUtil.convertToMemberName(calculatedColumn)));
                // Calculated fields are typed as decimal. All table columns are typed as string.
                detailColumnNode.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "type", "xs:decimal"));
                calculatedSequence.add(detailColumnNode);
            }

            if (calculatedRowNode.size() > 0)
            {
                masterSequenceNode.add(calculatedRowNode);
            }
        }
        
        return xmlSchema;
    }
    
    /**
     * Creates the xml template for the given columns.
     * 
     * @param pMasterInfo the master table information
     * @param pCalculatedFields the calculated fields
     * @param pFormReport is this a form report
     * @param pDetailInfos the table detail information
     * @return the generated xml template
     */
    private XmlNode createTemplateDocument(TableInfo pMasterInfo, String[] pCalculatedFields, boolean pFormReport, TableInfo... pDetailInfos)
    {
        XmlNode xmlDoc = XmlNode.createXmlDeclaration();
        
        String databookName = pMasterInfo.getDataBookName();
        ColumnInfo[] columns = pMasterInfo.getColumnInfos();

        XmlNode xmlBody = new XmlNode(databookName);
        xmlBody.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance"));
        xmlBody.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "xsi:noNamespaceSchemaLocation", "http://"));
        // The root tag, with its schema-instance attributes, is only written as a comment that
        // shows its text. The real root element comes from the paths inserted below.
        xmlDoc.insertNode("/", new XmlNode(XmlNode.TYPE_COMMENT, "comment", xmlBody.toString()));

        String masterNode = "/" + databookName;
        String dataRowNode = masterNode + "/DataRow/";
        String loopMarker = "";

        if (pFormReport)
        {
            // prefix columns with the databook name
            loopMarker = databookName + "!";
        }
        else
        {
            // loop data
            xmlDoc.insertNode(masterNode, "[LOOP@" + databookName + "]");
        }
        
        // print only columns
        for (int i = 0; i < columns.length; i++)
        {
            xmlDoc.insertNode(dataRowNode + StringUtil.convertToMemberName(columns[i].getName()), "[" + loopMarker + formatColumnName(columns[i]) + "]");
        }
        
        ColumnInfo[] detailColumns;
        String currentDetailNode;
        String usedDetailDataBookName;
        String addTemplateLoop;
        
        ArrayUtil aUsedDataBookNames = new ArrayUtil();
        
        // print detail columns
        for (int i = 0; i < pDetailInfos.length; i++)
        {
            usedDetailDataBookName = pDetailInfos[i].getDataBookName();
            detailColumns = pDetailInfos[i].getColumnInfos();
            currentDetailNode = dataRowNode + "Details/" + usedDetailDataBookName;
            
            if (pFormReport)
            {
                addTemplateLoop = getUniqueLoopName(aUsedDataBookNames, usedDetailDataBookName);

                if (!addTemplateLoop.equals(usedDetailDataBookName))
                {
                   // This must give the same suffix as the schema (createSchemaDocument), so that
                   // detail paths in the template match the element names in the xsd. The loop
                   // marker, however, keeps the bracketed name returned by getUniqueLoopName.
                   currentDetailNode += addTemplateLoop.substring(addTemplateLoop.indexOf('(') + 1, addTemplateLoop.indexOf(')'));
                   usedDetailDataBookName = addTemplateLoop;
                }
            }
            
            addTemplateLoop = currentDetailNode + "/DataRow/";

            // for detail tables insert loop
            xmlDoc.insertNode(currentDetailNode, "[LOOP@" + usedDetailDataBookName + "]");
            // insert columns
            for (int j = 0; j < detailColumns.length; j++)
            {
                xmlDoc.insertNode(addTemplateLoop + StringUtil.convertToMemberName(detailColumns[j].getName()), "[" + formatColumnName(detailColumns[j]) + "]");
            }

            // The closing loop marker is added as a text part after the detail columns, so each
            // detail's DataRow content sits between an opening and a closing "[LOOP@name]".
            xmlDoc.getNode(currentDetailNode).add(new XmlNode(XmlNode.TYPE_TEXT, "textpart", "[LOOP@" + usedDetailDataBookName + "]"));
        }
        
        if (!pFormReport)
        {
            // Closes the master loop opened before the columns were inserted. Form reports have no
            // master loop, because their single row is addressed with the "databook!" prefix
            // instead.
            xmlDoc.getNode(masterNode).add(new XmlNode(XmlNode.TYPE_TEXT, "textpart", "[LOOP@" + databookName + "]"));
        }
        
        if (pCalculatedFields != null)
        {
            for (String calculatedField : pCalculatedFields)
            {
                xmlDoc.insertNode(masterNode + "/CalculatedFields/" + StringUtil.convertToMemberName(calculatedField), "[" + calculatedField + "]");
            }
        }
        
        return xmlDoc;
    }

    /**
     * Creates a list report template.
     * 
     * @param pAppName the application name
     * @param pTemplateDir the template dir
     * @param pTableInfo the table infos
     * @param pCalculatedFields the list of calculated fields
     * @return the template file
     * @throws Exception if template could not be created
     */
    public IFileHandle createListReportTemplate(String pAppName, String pTemplateDir, TableInfo pTableInfo, 
                                                final String[] pCalculatedFields) throws Exception
    {
        AppManager appManager = AppManager.getInstance(pAppName);

        ColumnInfo[] columns = pTableInfo.getColumnInfos();
        
        // A table without columns would produce an empty DataRow, so it is rejected before any
        // file is written.
        if (columns == null || columns.length == 0)
        {
            throw new IllegalArgumentException("Can't create a report template without columns!");
        }

        XmlNode templateXML = createTemplateDocument(pTableInfo, pCalculatedFields, false);
        XmlNode dataXML     = createSchemaDocument(pTableInfo, pCalculatedFields, false);
        
        return saveTemplateFiles(templateXML, dataXML, appManager, pTemplateDir + "$" + StringUtil.formatInitCap(pTableInfo.getDataBookName()) + "List.xml");
    }
    
    /**
     * Creates a master detail report template.
     * 
     * @param pAppName the application name
     * @param pTemplateDir the template dir
     * @param pMasterTableInfo the master table infos
     * @param pDetailTableInfo the detail table infos
     * @param pCalculatedFields the list of calculated fields
     * @return the template file
     * @throws Exception if template could not be created
     */
    public IFileHandle createMasterDetailReportTemplate(String pAppName, String pTemplateDir, 
                                                        TableInfo pMasterTableInfo, TableInfo pDetailTableInfo, 
                                                        String[] pCalculatedFields) throws Exception
    {
        AppManager appManager = AppManager.getInstance(pAppName);
        
        ColumnInfo[] masterColumns = pMasterTableInfo.getColumnInfos();
        ColumnInfo[] detailColumns = pDetailTableInfo.getColumnInfos();
        
        if (masterColumns == null || masterColumns.length == 0)
        {
            throw new IllegalArgumentException("Can't create a report template without master columns!");
        }
        if (detailColumns == null || detailColumns.length == 0)
        {
            throw new IllegalArgumentException("Can't create a report template without detail columns!");
        }

        XmlNode templateXML = createTemplateDocument(pMasterTableInfo, pCalculatedFields, false, pDetailTableInfo);
        XmlNode dataXML     = createSchemaDocument(pMasterTableInfo, pCalculatedFields, false, pDetailTableInfo);
        
        // Example: details "orders" and master "customer" give a name like
        // "$Orders_CustomerMasterDetail.xml" inside the template directory.
        return saveTemplateFiles(templateXML, dataXML, appManager, pTemplateDir + "$" + 
                                 StringUtil.formatInitCap(pDetailTableInfo.getDataBookName()) + "_" +
                                 StringUtil.formatInitCap(pMasterTableInfo.getDataBookName())  + "MasterDetail.xml");
    }

    /**
     * Creates a form report template.
     * 
     * @param pAppName the application name
     * @param pTemplateDir the template dir
     * @param pTables the existing tables
     * @param pCalculatedFields the list of calculated fields
     * @return the template file
     * @throws Exception if template could not be created
     */
    public IFileHandle createFormReportTemplate(String pAppName, String pTemplateDir, TableInfo[] pTables, 
                                                String[] pCalculatedFields) throws Exception
    {
        AppManager appManager = AppManager.getInstance(pAppName);

        // The first table is the master, and all the others become details. An empty array makes
        // this index fail. Only the master's columns are checked; details may have none.
        TableInfo firstTableInfo = pTables[0];
        TableInfo[] tailTableInfos;
        
        if (pTables.length > 1)
        {
            tailTableInfos = new TableInfo[pTables.length - 1];
            System.arraycopy(pTables, 1, tailTableInfos, 0, tailTableInfos.length);
        }
        else
        {
            tailTableInfos = new TableInfo[0];
        }
        
        ColumnInfo[] columns = firstTableInfo.getColumnInfos();
        
        if (columns == null || columns.length == 0)
        {
            throw new IllegalArgumentException("Can't create a report template without columns!");
        }

        XmlNode templateXML = createTemplateDocument(firstTableInfo, pCalculatedFields, true, tailTableInfos);
        XmlNode dataXML     = createSchemaDocument(firstTableInfo, pCalculatedFields, true, tailTableInfos);
        
        return saveTemplateFiles(templateXML, dataXML, appManager, pTemplateDir + "$" + StringUtil.formatInitCap(firstTableInfo.getDataBookName()) + "Form.xml");
    }

}   // XmlReport
