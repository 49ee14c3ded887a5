package com.obnodor.visionx.persist;

import com.obnodor.rad.server.config.UpToDateConfigFile;
import com.obnodor.util.xml.XmlWorker;

import java.io.File;

/**
 * The {@code EncryptedConfigFile} only defines an encrypted configuration file.
 */
class EncryptedConfigFile extends UpToDateConfigFile
{
  /** The parent storage. */
  final DataSourceStorage dataSourceStorage;

  /**
   * Creates a new instance of {@code EncryptedConfigFile}.
   * 
   * @param pStorage the parent storage
   * @param pFile the configuration file
   * @throws Exception if any error occurs
   */
  EncryptedConfigFile(DataSourceStorage pStorage, File pFile) throws Exception
  {
    super(pFile);
    
    dataSourceStorage = pStorage;
  }
  
  /**
   * {@inheritDoc} Defines the elements which are encrypted.
   */
  public XmlWorker createXmlWorker()
  {
    // Decryption is automatic on read, while each section is written encrypted only when the
    // storage has encryption enabled.
    XmlWorker xmlWorker = new XmlWorker();
    xmlWorker.setAutomaticDecrypt(true);
    
    // Only these three sections follow the encryption setting; other elements of the file are not
    // marked as encrypted.
    xmlWorker.setEncrypted("/application/securitymanager", dataSourceStorage.encryptionEnabled);
    xmlWorker.setEncrypted("/application/lifecycle", dataSourceStorage.encryptionEnabled);
    xmlWorker.setEncrypted("/application/datasource", dataSourceStorage.encryptionEnabled);
    
    return xmlWorker;
  }  
}
