/*
 * Loads a rights object (RO) XML file into memory and walks its DOM to pull out the content GUID,
 * level, key material, RI certificate, signature, display-time window and MAC values into fields.
 * It then checks that the fields its level needs are present and validates the display times, the
 * RI certificate and the RO signature. The raw file bytes are kept after parsing because the
 * signature and HMAC checks run over a text slice of the original file, not over the DOM. Callers
 * must run parse() on a file name before using the getters or checkHMACAndHash. Results are int
 * codes from GlobalNo, with 0 meaning success.
 */
package com.quatetix.DRMAgent;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parsed values build up in fields and parse() never clears them first, so parsing a second file
 * with the same instance keeps any field the new file does not set.
 */
public class ROInfo {
	/**
	 * Holds the last status code from check(); it stays -1 until check() has run.
	 */
	private int m_nRet = -1;																	// 返回值

	private String m_sROFileName = null;														// RO文件名
    /**
     * Kept after parsing so check() and checkHMACAndHash can cut the signed and MAC'd text out of
     * the original file.
     */
    private byte[] m_bROFileBuffer = null;                                                      // RO文件缓冲区
    
    private String m_sRICertIDHash;																// RI 证书hash值
    private String m_sCOHash;																	// CO hash值
    private String m_sDeviceCertID;																// Device证书
    private String m_sGuid;																		// Guid
    private String m_sDisplayStartTime;															// Display开始时间
    private String m_sDisplayEndTime;															// Display结束时间	
    private X509Certificate m_RICert = null;													// RI　证书
    
    private X509Certificate m_CARootCert;														// 根证书
    private CertificateFactory m_CertFac;														// 证书产生工厂
    
    private byte[] m_sCEKCipher;																// Kcek密文
    private byte[] m_sSignature;																// 签名值
    
   	/**
   	 * -1 means no known version attribute was seen. Version 1.1 maps to 2, 1.0 to 1 and 0.0 to 0,
   	 * and the level decides which fields parse() requires.
   	 */
   	private int m_nCOLevel = -1;																// 内容权级别
   	private byte[] m_sKCEK = null;															// K协议 密钥加密密钥
   	private byte[] m_sC1 = null;																// C1
   	private byte[] m_sC2 = null;																// C2
   	private byte[] m_sKHashValue = null;														// K协议 密钥加密密钥摘要
   	/**
   	 * Becomes true as soon as roap:ro has an encKey child. Level-2 checks then require KCEK, C1
   	 * and C2 instead of a signature and an RI certificate.
   	 */
   	private boolean m_bIsDRMVersion = false;													// DRM版本标志
   	
   	private byte[] m_sROMAC = null;																// RO消息鉴别码
   	private byte[] m_sROHash = null;															// RO摘要值
   	
   	/**
   	 * Full decoded encKey CipherValue, which DRMROParseC splits into C1 and C2.
   	 */
   	private byte[] m_sC = null;		
   	
    /**
     * Must be called before parse() when the no-argument constructor was used, because parse()
     * opens this path.
     */
    protected void SetROFileName(String sROFileName) {
        this.m_sROFileName = new String(sROFileName);
    }
    
    public ROInfo(){
    	m_sROFileName = "";
    }

    public ROInfo(String sROFileName) {
    	this.m_sROFileName = new String(sROFileName);
    }
    
    /**
     * Reads the whole file into m_bROFileBuffer and parses from an in-memory copy, so the DOM and
     * the later signature and HMAC slices come from the same bytes. File and XML errors surface as
     * exceptions; rule failures come back as GlobalNo codes.
     */
    protected int parse() throws Exception {
    	InputStream in = new FileInputStream(this.m_sROFileName);
    	
    	m_bROFileBuffer = new byte[in.available()];      
         
    	in.read(m_bROFileBuffer);   
    	in.close();
    	
    	// Parsing from the buffer rather than the file avoids a second read and keeps the buffer
    	// as the single source of the document.
    	InputStream sROFile = new ByteArrayInputStream(m_bROFileBuffer, 0, m_bROFileBuffer.length);
        
        return parse(sROFile);                      
    }
    
    
    /**
     * Makes one pass over all elements and sends each known element to its handler. It then checks
     * that the current level has the fields it needs and finishes with check(). The first problem
     * found is the value returned.
     */
    private int parse(InputStream sROFile) throws Exception {
    	
        Node item=null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // 禁止解析外部实体
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // 解析器不支持这些特性
        }
        DocumentBuilder db = dbf.newDocumentBuilder();

        // get root element
        Document doc = db.parse(sROFile);
        Element root = doc.getDocumentElement(); 
        // "*" returns every descendant element in document order, so roap:ro, signature and mac
        // are found at any depth, not only as direct children of the root.
        NodeList items = root.getElementsByTagName("*");

        // get sub element
        for (int i = 0; i < items.getLength(); i++) {
            item = items.item(i);
            // get ro element
            if (item.getNodeName().equals("roap:ro")) {                
                NamedNodeMap mRoAttr = item.getAttributes();            
                if (mRoAttr != null) { 
                    for (int j = 0; j < mRoAttr.getLength(); j++) {
                        Node attr = mRoAttr.item(j);
                        // Example: version="1.0" sets level 1, and break stops the attribute scan.
                        // Any other version value returns at once, before DRMROParseRO runs. A
                        // roap:ro with no version attribute leaves the level at -1, which is
                        // caught after the loop.
                        if (attr.getNodeName().equals("version")) {
                        	if (attr.getNodeValue().equals("1.1")) {
                        		m_nCOLevel = 2;
                        		break;
                        	} 
                        	else if(attr.getNodeValue().equals("1.0")) {
                        		m_nCOLevel = 1;
                        		break;
                        	}
                        	else if(attr.getNodeValue().equals("0.0")) {
                        		m_nCOLevel = 0;
                        		break;
                        	}
                        	else
                        		return GlobalNo.RO_INVALID_ENCRYPTED_LEVEL;
                        }
                    }
                }
                
                // The RO subtree is parsed whenever the version was accepted or absent.
                DRMROParseRO(item);
            
            }
            else if (item.getNodeName().equals("signature")) {            	
            	DRMROParseSignature(item);
            }
            else if (item.getNodeName().equals("mac")) {            	
            	DRMROParseMAC(item);
            }
        }
        
        
        if (m_nCOLevel == -1)
        	return GlobalNo.RO_INVALID_ENCRYPTED_LEVEL;
     
        if (m_sGuid == null)
        	return GlobalNo.RO_NO_GUID;
        
        // Level 0 needs only the GUID. Level 1 also needs the CEK cipher. Level 2 also needs the
        // RI cert ID hash, the device cert ID and the CO hash, plus either a signature and RI
        // certificate or KCEK, C1 and C2.
        if (m_nCOLevel != 0) {
	        if (m_sCEKCipher == null)
	        	return GlobalNo.RO_NO_CEK;
	        
	        if ((m_nCOLevel == 2) || (m_nCOLevel == 3)) {
	        	if (m_sRICertIDHash == null)
	        		return GlobalNo.RO_NO_RI_CERT_ID_HASH;
	        	
	        	if (m_sDeviceCertID == null)
	        		return GlobalNo.RO_NO_DEVICE_CERT_ID;
	        	
	        	if (m_sCOHash == null)
	        		return GlobalNo.RO_NO_CO_HASH;
	        	
	        	// With no encKey element, the RO must carry its own signature and the RI
	        	// certificate that verifies it.
	        	if (m_bIsDRMVersion == false) {
		        	if (m_sSignature == null)
		        		return GlobalNo.RO_NO_SIGNATURE;
		        	
		        	
		        	if (m_RICert == null)
		        		return GlobalNo.RO_NO_RI_CERT;
	        	}
	        	else {
	        		if (m_sKCEK == null)
	        			return GlobalNo.RO_NO_KCEK_ERROR;
	        		
	        		if (m_sC1 == null)
	        			return GlobalNo.RO_NO_C1_ERROR;
	        		
	        		if (m_sC2 == null)
	        			return GlobalNo.RO_NO_C2_ERROR;
	        	}
	        }
        }
        
        // Runs only once every required field is present; check() returns 0 or the code of its
        // first failing check.
        m_nRet = check();
        if (m_nRet != 0)
            return m_nRet;
         
        return 0;
    }
    
    
    /**
     * Checks run in a fixed order: the display window first, then the RI certificate if one was
     * parsed (validity, root load, CA signature, ID hash), then the RO signature if both a
     * signature and a certificate exist. When there is no RI certificate, every certificate and
     * signature check is skipped.
     */
    private int check() throws Exception{
    	
    	// 检查显示时间
        m_nRet = DRMUtil.checkRODisplayTime(m_sDisplayStartTime, m_sDisplayEndTime);
        if (m_nRet != 0)
            return m_nRet;
        
		if(m_RICert!=null){
			// 检查有效期
			try {
				// checkValidity compares the certificate dates with the current time; an expired
				// or not-yet-valid certificate throws, and that becomes
				// CHECK_RI_CERT_STATUS_ERROR.
				m_RICert.checkValidity();
			} catch (Exception e) {
				return GlobalNo.CHECK_RI_CERT_STATUS_ERROR;
			}

			// The root certificate file is only read when an RI certificate exists.
			m_nRet = getCARootCert();
			if (m_nRet != 0)
				return m_nRet;
			
			PublicKey pbk = m_CARootCert.getPublicKey();
			
			// 检查CA签名
			try {
				// The RI certificate must be signed directly by the root key; no intermediate
				// certificates are tried.
				m_RICert.verify(pbk);
			} catch (Exception e) {
				return GlobalNo.CHECK_RI_CERT_VERIFY_ERROR;
			}
			
			// 检查RI证书
			String sSerialNum = m_RICert.getSerialNumber().toString(16);		
	        Digest digest = new SHA1Digest();
	        digest.update(sSerialNum.getBytes(), 0, sSerialNum.getBytes().length);  
	        byte [] out = new byte [digest.getDigestSize()]; 
	        digest.doFinal(out, 0);  
	        String hash = DRMUtil.toHexString(out);
			
			if (!m_sRICertIDHash.equals(hash))
				return GlobalNo.CHECK_RI_CERT_ID_HASH_ERROR;
		}  
         
        // 检查RO签名
        if ((m_sSignature !=null) && (m_RICert !=null)) {
	        // The signed data is the raw file text from the first "<roap:ro" up to, but not
	        // including, the first "<signature>". It goes through the default charset both ways,
	        // so the file bytes must survive that round trip for the signature to match.
	        String sBuffer = new String(m_bROFileBuffer);
        	
	        int begin = sBuffer.indexOf("<roap:ro");
	        int end = sBuffer.indexOf("<signature>");
	        
	        String roStr = sBuffer.substring(begin, end);
	        
	        // Verified as SHA1withRSA with the RI certificate's public key; a mismatch returns
	        // CHECK_RI_SIGNATURE_ERROR.
	        Signature sig = Signature.getInstance("SHA1withRSA");
	        sig.initVerify(m_RICert.getPublicKey());
	        sig.update(roStr.getBytes());  
	 
			if(!sig.verify(m_sSignature))
				return GlobalNo.CHECK_RI_SIGNATURE_ERROR;
        }
        
		return 0;		// 检查成功
    }

    /**
     * Called after parse() with the MAC key KMAC. It computes HMAC-SHA1 over the RO text slice and
     * compares it with the parsed mac value, then compares a SHA-1 of the same slice with the
     * parsed digest. The HMAC is checked first, so a bad MAC returns RO_HMAC_ERROR even when the
     * hash would also differ.
     */
    protected int checkHMACAndHash(byte[] KMAC) throws Exception {
  	
      SecretKeySpec signingKey = new SecretKeySpec(KMAC, "HmacSHA1");
      Mac   mac = Mac.getInstance("HmacSHA1");
      mac.init(signingKey);
      
      // This slice ends at the first "<mac>" rather than "<signature>", so the MAC covers all RO
      // text before the mac element.
      String sBuffer = new String(m_bROFileBuffer);
  	
      int begin = sBuffer.indexOf("<roap:ro");
      int end = sBuffer.indexOf("<mac>");
      
      String roStr = sBuffer.substring(begin, end);
  	
      byte[] rawHmac = mac.doFinal(roStr.getBytes());
      
      // 检查HMAC
      boolean bCheckHMAC = java.util.Arrays.equals(m_sROMAC, rawHmac);
      if (!bCheckHMAC)
    	  return GlobalNo.RO_HMAC_ERROR;
      
      // 检查摘要值
      MessageDigest md = MessageDigest.getInstance("SHA1");
      md.update(roStr.getBytes());
      
      if (!java.util.Arrays.equals(m_sROHash, md.digest()))
    	  return GlobalNo.RO_HASH_ERROR;

      return 0;		// 检查成功
    }
    
    /**
     * Loads the X.509 root certificate from a fixed device path into m_CARootCert. A file that
     * cannot be opened returns CHECK_NO_ROOT_CERT_ERROR, while a malformed certificate throws from
     * generateCertificate.
     */
    private int getCARootCert() throws Exception {
    	
    	CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
    	FileInputStream caRootInput = null;
    	
        // 获取CA　根证书
        try { 
            caRootInput = new FileInputStream("/system/etc/security/CARoot.der");     
        } 
        catch (Exception e) {
            return GlobalNo.CHECK_NO_ROOT_CERT_ERROR; 
        }

        m_CARootCert = (X509Certificate)certFactory.generateCertificate(caRootInput);
        caRootInput.close();
        
        return 0;
    }   
    
    /**
     * Looks only at direct children of roap:ro (riID, rights and encKey) and ignores any other
     * child.
     */
    private void DRMROParseRO(Node item) throws Exception {
    	
    	NodeList nROChildList = item.getChildNodes();		// 获取ro子节点
    	for (int i=0;i<nROChildList.getLength();i++) {

    		Node nROChild = nROChildList.item(i);
    		if (nROChild.getNodeName().equals("riID"))
    			DRMROGetRICertIDHash(nROChild);				// 获取RI证书hash值
    		else if (nROChild.getNodeName().equals("rights"))
    			DRMROParseRights(nROChild);					// 解析Rights
    		else if (nROChild.getNodeName().equals("encKey")) {
    			DRMROParseEncKey(nROChild);
    			
    			// The flag is set even when encKey held no usable data, which switches the level-2
    			// requirements to KCEK, C1 and C2.
    			m_bIsDRMVersion = true;
    		}

    	}
    }
    
    private void DRMROParseEncKey(Node item) throws Exception {
    	
    	NodeList nEncKeyChildList = item.getChildNodes();		// 获取encKey子节点
    	for (int i=0;i<nEncKeyChildList.getLength();i++) {

    		Node nEncKeyChild = nEncKeyChildList.item(i);
    		if (nEncKeyChild.getNodeName().equals("ds:KeyInfo"))
    			DRMROParseKHashValue(nEncKeyChild);			// 获取K协议 密钥加密密钥摘要
    		else if (nEncKeyChild.getNodeName().equals("xenc:CipherData"))
    			DRMROParseC(nEncKeyChild);					// 获取C
    	}
    }
    
    /**
     * Follows ds:KeyInfo, then roap:X509SPKIHash, then hash, and Base64-decodes the text. When
     * hash has several child nodes, the last one wins.
     */
    private void DRMROParseKHashValue(Node item) throws Exception {
    	
    	NodeList nKHashChildList = item.getChildNodes();
    	for (int i=0;i<nKHashChildList.getLength();i++) {
    		
    		Node nKHashChild = nKHashChildList.item(i);
    		if (nKHashChild.getNodeName().equals("roap:X509SPKIHash")) {
    			
    			NodeList nPKIHashChildList = nKHashChild.getChildNodes();
    			for (int j=0;j<nPKIHashChildList.getLength();j++) {
    				
    				Node nPKIHashChild = nPKIHashChildList.item(j);
    				if (nPKIHashChild.getNodeName().equals("hash")) {
    					
    					NodeList nHashChildList = nPKIHashChild.getChildNodes();
    					for (int m=0;m<nHashChildList.getLength();m++) {
    						
    						Node nHashChild = nHashChildList.item(m);
    						m_sKHashValue = Base64.decodeBase64(nHashChild.getNodeValue().getBytes());		// 获取K协议 密钥加密密钥摘要
    					}
    				}
    			}
    		}
    	}   	
   }
    
    /**
     * Decodes xenc:CipherValue and splits it. C1 takes the first GlobalNo.DRM_MLEN bytes and C2
     * the rest, so for a decoded length L, C2 has L - DRM_MLEN bytes. A value shorter than
     * DRM_MLEN gives a negative array size, and the resulting exception passes out of parse().
     */
    private void DRMROParseC(Node item) throws Exception {
    	
    	NodeList nCChildList = item.getChildNodes();
    	for (int i=0;i<nCChildList.getLength();i++) {
    		
    		Node nCChild = nCChildList.item(i);
    		if (nCChild.getNodeName().equals("xenc:CipherValue")) {
    			
    			NodeList nPCipherValueChildList = nCChild.getChildNodes();
    			for (int j=0;j<nPCipherValueChildList.getLength();j++) {
    				
    				Node nPCipherValueChild = nPCipherValueChildList.item(j);  
    				m_sC = Base64.decodeBase64(nPCipherValueChild.getNodeValue().getBytes());		// 获取C
    				
    				m_sC1 = new byte[GlobalNo.DRM_MLEN];
    				m_sC2 = new byte[m_sC.length - GlobalNo.DRM_MLEN];
    				
    				System.arraycopy(m_sC, 0, m_sC1, 0, m_sC1.length);		// 获取C1
    				System.arraycopy(m_sC, GlobalNo.DRM_MLEN, m_sC2, 0, m_sC2.length);	// 获取C2
    			}
    		}
    	}
    }
    
    /**
     * Rights are reached only through o-ex:agreement children.
     */
    private void DRMROParseRights(Node item) throws Exception{
    	
        NodeList nRightsChildList = item.getChildNodes();
        for (int i=0;i<nRightsChildList.getLength();i++) {

        	Node nRightsChild = nRightsChildList.item(i);
        	if (nRightsChild.getNodeName().equals("o-ex:agreement"))
        		DRMROParseAgreement(nRightsChild);
        }
    }
    
    /**
     * Asset children supply the identifiers and keys, and permission children supply the display
     * window.
     */
    private void DRMROParseAgreement(Node item) throws Exception{
    	
        NodeList nAgreementChildList = item.getChildNodes();
        for (int i=0;i<nAgreementChildList.getLength();i++) {

        	Node nAgreementChild = nAgreementChildList.item(i);
        	if (nAgreementChild.getNodeName().equals("o-ex:asset"))
        		DRMROParseAsset(nAgreementChild);
        	else if (nAgreementChild.getNodeName().equals("o-ex:permission"))
        		DRMROParsePermission(nAgreementChild);
        }
    }
    
    /**
     * o-ex:context gives the GUID, o-ex:digest gives the CO hash, and ds:KeyInfo gives the CEK
     * cipher and the device cert ID.
     */
    private void DRMROParseAsset(Node item) throws Exception {
        NodeList nAssetChildList = item.getChildNodes();
        for (int i=0;i<nAssetChildList.getLength();i++) {
           	
        	Node nAssetChild = nAssetChildList.item(i);
            if (nAssetChild.getNodeName().equals("o-ex:context"))
            	DRMROParseContext(nAssetChild);
            else if (nAssetChild.getNodeName().equals("o-ex:digest"))
        		DRMROGetCOHash(nAssetChild);
            else if (nAssetChild.getNodeName().equals("ds:KeyInfo"))
            	DRMROParseKeyInfo(nAssetChild);
        }
    }

  /**
   * The GUID is the raw text of o-dd:uid, stored without decoding; with several text children, the
   * last one is kept.
   */
  private void DRMROParseContext(Node item) throws Exception{
	  
      NodeList nContextChildList = item.getChildNodes();
      for (int i=0;i<nContextChildList.getLength();i++) {
       	
        Node nContextChild = nContextChildList.item(i);
        if (nContextChild.getNodeName().equals("o-dd:uid")) {
        	NodeList nUidChildList = nContextChild.getChildNodes();
        	for (int j =0;j<nUidChildList.getLength();j++) {
        		
        		Node nUidChild = nUidChildList.item(j);
                m_sGuid = new String(nUidChild.getNodeValue());            
            }
        }
      }
  }
    
    private void DRMROParseKeyInfo(Node item) throws Exception{
  	
        NodeList nKeyInfoChildList = item.getChildNodes();
        for (int i=0;i<nKeyInfoChildList.getLength();i++) {
           	
        	Node nKeyInfoChild = nKeyInfoChildList.item(i);
            if (nKeyInfoChild.getNodeName().equals("xenc:EncryptedKey"))
            	DRMROGetEncryptedCEK(nKeyInfoChild);
        }
    }

/**
 * Only o-dd:display permissions are read; other permission types and their constraints are
 * ignored.
 */
private void DRMROParsePermission(Node item) throws Exception{
	  
    NodeList nPermissionChildList = item.getChildNodes();
    for (int i=0;i<nPermissionChildList.getLength();i++) {
     	
    	Node nPermissionChild = nPermissionChildList.item(i);
        if (nPermissionChild.getNodeName().equals("o-dd:display"))
        	DRMROParseDisplay(nPermissionChild);
    }
}
    
    /**
     * ds:SignedInfo is skipped. ds:SignatureValue supplies the signature bytes and extension
     * supplies the RI certificate.
     */
    private void DRMROParseSignature(Node item) throws Exception{
   	
        NodeList nSignatureChildList = item.getChildNodes();
        for (int i=0;i<nSignatureChildList.getLength();i++) {
           	
        	Node nSignatureChild = nSignatureChildList.item(i);
        	if (!nSignatureChild.getNodeName().equals("ds:SignedInfo"))
        		if (nSignatureChild.getNodeName().equals("ds:SignatureValue"))
        			DRMROGetSignatureRO(nSignatureChild);
        		else if (nSignatureChild.getNodeName().equals("extension"))
        			DRMROGetRICert(nSignatureChild);
        }
    }
    /**
     * Follows keyIdentifier, then hash, Base64-decodes the text and stores it as hex so check()
     * can compare it with the hex SHA-1 of the certificate serial.
     */
    private void DRMROGetRICertIDHash(Node item){    	
    	NodeList nItemChildList = item.getChildNodes();
    	for(int j=0;j<nItemChildList.getLength();j++){
    		Node nItemChildNode = nItemChildList.item(j);
    		if(nItemChildNode.getNodeName().equals("keyIdentifier")){
    			NodeList nKeyIDChildList = nItemChildNode.getChildNodes();
    			for(int k=0;k<nKeyIDChildList.getLength();k++){
    				Node nKeyIDChild = nKeyIDChildList.item(k);
    				if(nKeyIDChild.getNodeName().equals("hash")){
    					NodeList nHashChildList = nKeyIDChild.getChildNodes();
    					for(int m=0;m<nHashChildList.getLength();m++){
    						Node nHashChild = nHashChildList.item(m);
                          	m_sRICertIDHash = DRMUtil.toHexString(Base64.decodeBase64(nHashChild.getNodeValue().getBytes()));          	
    					}    					
    				}
    			}    			
    		}
    	}
    }
    
    /**
     * Follows ds:DigestValue, Base64-decodes the text and stores it as a hex string.
     */
    private void DRMROGetCOHash(Node item){
    	NodeList nItemChildList = item.getChildNodes();
    	for(int j=0;j<nItemChildList.getLength();j++){
    		Node nItemChildNode = nItemChildList.item(j);
    		if(!nItemChildNode.getNodeName().equals("ds:DigestMethod")){
    			if(nItemChildNode.getNodeName().equals("ds:DigestValue")){
    				NodeList nDigestValueChildList = nItemChildNode.getChildNodes();
    				for(int k=0;k<nDigestValueChildList.getLength();k++){
    					Node nDigestValueChild = nDigestValueChildList.item(k);
    					m_sCOHash = DRMUtil.toHexString(Base64.decodeBase64(nDigestValueChild.getNodeValue().getBytes()));
    				}
    			}
    		}
    	}
    }
    
    /**
     * Both m_sCEKCipher and m_sKCEK are decoded from the same CipherValue text, so they hold equal
     * bytes. The text of a KeyInfo certificate element is stored unchanged as the device cert ID.
     */
    private void DRMROGetEncryptedCEK(Node item){
    	NodeList nItemChildList = item.getChildNodes();
    	for(int j=0;j<nItemChildList.getLength();j++){
    		Node nItemChildNode = nItemChildList.item(j);
    		if(!nItemChildNode.getNodeName().equals("xenc:EncryptionMethod")){
    			if(nItemChildNode.getNodeName().equals("xenc:CipherData")){
    				NodeList nCipherDataChildList = nItemChildNode.getChildNodes();
    				for(int k=0;k<nCipherDataChildList.getLength();k++){
    					Node nCipherDataChild = nCipherDataChildList.item(k);
    					if(nCipherDataChild.getNodeName().equals("xenc:CipherValue")){
    						NodeList nCipherValueChildList = nCipherDataChild.getChildNodes();
    						for(int m=0;m<nCipherValueChildList.getLength();m++){
    							Node nCipherValueChild = nCipherValueChildList.item(m);
    							m_sCEKCipher = Base64.decodeBase64(nCipherValueChild.getNodeValue().getBytes());	    				    
    							m_sKCEK = Base64.decodeBase64(nCipherValueChild.getNodeValue().getBytes());	// 获取K协议 密钥加密密钥
    						}
    					}
    				}
    			}else if(nItemChildNode.getNodeName().equals("ds:KeyInfo")){
    				NodeList nKeyInfoChildList = nItemChildNode.getChildNodes();
    				for(int k=0;k<nKeyInfoChildList.getLength();k++){
    					Node nKeyInfoChild = nKeyInfoChildList.item(k);
    					if(nKeyInfoChild.getNodeName().equals("certificate")){
    						NodeList nCertificateChildList = nKeyInfoChild.getChildNodes();
    						for(int m=0;m<nCertificateChildList.getLength();m++){
    							Node nCertificateChild = nCertificateChildList.item(m);
    							m_sDeviceCertID = new String(nCertificateChild.getNodeValue());
    						}
    					}
    				}
    			}
    		}
    	}
    }
    
    /**
     * Base64-decodes the SignatureValue text into the bytes that check() verifies.
     */
    private void DRMROGetSignatureRO(Node item){
    	
    	NodeList nItemChildList = item.getChildNodes();
    	for(int j=0;j<nItemChildList.getLength();j++){
    		Node nItemChildNode=nItemChildList.item(j);
    		m_sSignature = Base64.decodeBase64(nItemChildNode.getNodeValue().getBytes());
    	}
    }
    
    /**
     * Follows xenc:EncryptedKey, then ds:KeyValue, whose text is a Base64 DER certificate parsed
     * with an X.509 factory. Malformed data throws a CertificateException out of parse().
     */
    private void DRMROGetRICert(Node item) throws Exception {
    	
    	NodeList nItemChildList = item.getChildNodes();
    	for (int j=0;j<nItemChildList.getLength();j++){
    		Node nItemChildNode=nItemChildList.item(j);
    		if (nItemChildNode.getNodeName().equals("xenc:EncryptedKey")) {
    			NodeList nEncryptedKeyChildList = nItemChildNode.getChildNodes();
    			for (int k=0;k<nEncryptedKeyChildList.getLength();k++){
    				Node nEncryptedKeyChild = nEncryptedKeyChildList.item(k);
    				if (nEncryptedKeyChild.getNodeName().equals("ds:KeyValue")) { 					
    					NodeList nKeyValueChildList = nEncryptedKeyChild.getChildNodes();
    					for (int m=0;m<nKeyValueChildList.getLength();m++){
    						Node nKeyValueChild = nKeyValueChildList.item(m);
    						
    						InputStream certStream =  new ByteArrayInputStream(Base64.decodeBase64(nKeyValueChild.getNodeValue().getBytes()));
    						m_CertFac = CertificateFactory.getInstance("X.509");
    						m_RICert = ( X509Certificate)m_CertFac.generateCertificate(certStream);								
    					}
    				}
    			}
    		}
    	}
    }
    
    /**
     * Follows o-ex:constraint, then o-dd:datetime, then start and end. The strings go as-is to
     * DRMUtil.checkRODisplayTime, and an absent start or end stays null.
     */
    private void DRMROParseDisplay(Node item){  	
    	
    	NodeList nItemChildList = item.getChildNodes();
    	for(int j=0;j<nItemChildList.getLength();j++){
    		Node nItemChildNode = nItemChildList.item(j);
    		if(nItemChildNode.getNodeName().equals("o-ex:constraint")){
    			NodeList nConstraintChildList = nItemChildNode.getChildNodes();
    			for(int k=0;k<nConstraintChildList.getLength();k++){
    				Node nConstraintChild = nConstraintChildList.item(k);
    				if(nConstraintChild.getNodeName().equals("o-dd:datetime")){
    					NodeList nDatetimeChildList = nConstraintChild.getChildNodes();
    					for(int m=0;m<nDatetimeChildList.getLength();m++){
    						Node nDatetimeChild = nDatetimeChildList.item(m);
    						if(nDatetimeChild.getNodeName().equals("o-dd:start")){
    							NodeList nStartChildList = nDatetimeChild.getChildNodes();
    							for(int n=0;n<nStartChildList.getLength();n++){
    								Node nStartChild = nStartChildList.item(n);
    								m_sDisplayStartTime = new String(nStartChild.getNodeValue());          				
    							}
    						}else if(nDatetimeChild.getNodeName().equals("o-dd:end")){
    							NodeList nEndChildList = nDatetimeChild.getChildNodes();
    							for(int n=0;n<nEndChildList.getLength();n++){
    								Node nEndChild = nEndChildList.item(n);
    								m_sDisplayEndTime = new String(nEndChild.getNodeValue());          				
    							}
    						}
    					}
    				}
    			}
    		}
    	}
    }
    
    /**
     * Collects the digest and HMAC values that checkHMACAndHash compares later; parse() itself
     * never checks them.
     */
    private void DRMROParseMAC(Node item) throws Exception{
   	
    	NodeList nMACChildList = item.getChildNodes();
    	for (int i=0;i<nMACChildList.getLength();i++) {
    		Node nMACChild = nMACChildList.item(i);
    		if (nMACChild.getNodeName().equals("ds:SignedInfo")) {
    			DRMROParseRODigest(nMACChild);
    		} else if (nMACChild.getNodeName().equals("ds:SignatureValue")) {
    			DRMROParseROHMAC(nMACChild);
    		}
        }
    }
    
    /**
     * Follows ds:Reference, then ds:DigestValue, and decodes the text into the expected SHA-1 of
     * the RO slice.
     */
    private void DRMROParseRODigest(Node item) throws Exception{
   	
        NodeList nRODigestChildList = item.getChildNodes();
        for (int i=0;i<nRODigestChildList.getLength();i++) {

        	Node nRODigestChild = nRODigestChildList.item(i);
        	if (nRODigestChild.getNodeName().equals("ds:Reference")) {
        		NodeList nReferenceChildList = nRODigestChild.getChildNodes();
        		for (int j=0;j<nReferenceChildList.getLength();j++) {
        			Node nReferenceChild = nReferenceChildList.item(j);
        			if (nReferenceChild.getNodeName().equals("ds:DigestValue")) {
        				NodeList nDigestValueChildList = nReferenceChild.getChildNodes();
        				for (int m=0;m<nDigestValueChildList.getLength();m++) {
        					Node nDigestValueChild = nDigestValueChildList.item(m);
        					m_sROHash = Base64.decodeBase64(nDigestValueChild.getNodeValue().getBytes());
        				}
        			}
        		}
        	}
        }
    }
    
/**
 * The last child's decoded text becomes the expected HMAC value.
 */
private void DRMROParseROHMAC(Node item) throws Exception{
   	
    NodeList nROHMACChildList = item.getChildNodes();
    for (int i=0;i<nROHMACChildList.getLength();i++) {
       	
    	Node nROHMACChild = nROHMACChildList.item(i); 
    	m_sROMAC = Base64.decodeBase64(nROHMACChild.getNodeValue().getBytes());  	        		
    }
}

/**
 * Getters return fields unchanged; each value stays null when its element was absent from the
 * file.
 */
public String getRICertIDHash(){
	return m_sRICertIDHash;
}

public String getCOHash(){
	return m_sCOHash;
}

public String getDeviceCertID(){
	return m_sDeviceCertID;
}

public String getGuid(){
	return m_sGuid;
}

public String getDisplayStartTime(){
	return m_sDisplayStartTime;
}

public String getDisplayEndTime(){
	return m_sDisplayEndTime;
}

public X509Certificate getRICert(){
	return m_RICert;
}

public String getROFileName(){
	return m_sROFileName;
}

/**
 * Byte-array getters return the internal arrays, so a caller that changes them changes this
 * object's state.
 */
public byte[] getCEKCipher() {
	return m_sCEKCipher;
}

public byte[] getSignature() {
	return m_sSignature;
}

protected byte[] getKCEK() {
	return m_sKCEK;
}

protected boolean isDRMVersion() {
	return m_bIsDRMVersion;
}

protected byte[] getC1() {
	return m_sC1;
}

protected byte[] getC2() {
	return m_sC2;
}

protected byte[] getC() {
	return m_sC;
}

/**
 * Builds a hex dump with 16 bytes per row. Each row begins with a newline, "0x", an 8-digit offset
 * and " : ". Example: 20 bytes give a row "0x00000000 : " with 16 pairs, then a row "0x00000010 :
 * " with 4.
 */
private String toHexString2(byte[] b) {  
	
    StringBuffer str=new StringBuffer(); 
    int iAddress = 0;
    
    for (int len = 0; len < b.length; len++) {
    	if ((len % 16) == 0) {
    		String sAddr = Integer.toHexString(iAddress);
    		// Left-pads the offset to 8 digits; for example, offset 16 becomes "10" and then
    		// "00000010".
    		if (sAddr.length() < 8) {
    			for (int j = sAddr.length(); j < 8; j++)
    				sAddr = "0" + sAddr;
    		}
    		
    		sAddr = "0x" + sAddr;
    		
    		str.append("\n");
    		str.append(sAddr);
    		str.append(" : ");
    		
    		iAddress += 16;
    	}
    		
        // Masking with 0xFF turns the signed byte -1 into 255, giving "ff"; byte 10 gives "a",
        // which is padded to "0a".
        String sHex = Integer.toHexString(b[len]&0xFF);
    	if (sHex.length() == 1 )
    		sHex = "0" + sHex;
    	
        str.append(sHex);
        str.append(" ");  
    }  
    
    return str.toString(); 
} 

}
