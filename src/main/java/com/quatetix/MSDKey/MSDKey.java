/*
 * Wraps native SD encryption-card and software-certificate functions behind static Java methods
 * that supply the key and certificate file paths. Constructing an instance creates a DrmLibrary
 * and probes the card with OpenSDKey. A zero result records SDKEYCERT and closes the card again;
 * any other result records SOFTCERT. That static media type is shared by all callers, updated by
 * successful GetUserEncKey and PrepareUserCert calls, and read by GetCertFileName to choose a
 * path. The Crypto_ methods run a native operation into a private buffer and copy the reported
 * length into the caller's array.
 */
package com.quatetix.MSDKey;

import com.quatetix.DRMAgent.GlobalNo;
import com.quatetix.crypto.DrmLibrary;

/*
 * 本库为国内产SD加密卡的接口封装，代码中的Open，Close，GetEncodeKey，GetUserCert，PIN码处理等
 * 函数为SD加密卡接口。
 * */
public class MSDKey {
	
	
	private native int OpenSDKey();
	private native int CloseSDKey();
	
	
	/**
	 * Shared by every call; each new MSDKey re-probes the card and overwrites whatever
	 * PrepareUserCert or GetUserEncKey last set.
	 */
	private static int m_nMediaType = GlobalNo.SOFTCERT;
	private static String m_sDevKeyFileName      = "/proc/DeviceKey";
	private static String m_sDevCertFileName     = "/proc/DeviceCert";
	private static String m_sSDKeyCertFileName   = "/.ebook/DeviceCert";
	
	private static native int VerifyPIN(String sKeyFileName,byte[] pbPIN,int nType);
	private static native int ChangePIN(String sKeyFileName,byte[] pbOld,byte[] pbNew,int nType);
	private static native byte[] GetEncodeKey(String sKeyFileName,byte[] pbRandom,byte[] pbEnKey,int nType);
	private static native int GetUserCert(String sKeyFileName,String sCertFileName,byte[] pbPIN,int nType);

	private static native int SignData(String sKeyFileName,byte[] data2Sign,int data2SignLength,byte[] signature,int nCertType);
	private static native int VerifySign(String sCertFileName,byte[] data2Sign,int data2SignLength,byte[] signature,int signatureLength,int nCertType);
    private static native int EncData(String sCertFileName,byte[] data,int dataLength,byte[] encryptedData,int nCertType);
    private static native int DecData(String sKeyFileName,byte[] encryptedData,int encryptedDataLength,byte[] decryptedData,int nCertType);
    private static native int HMACSHA(byte[] SKey,byte[] data,int dataLength,byte[] hmacData);
   
    public static native byte[] getFileHash(String sFileName,int nCertType);
	
	/**
	 * Native-level error codes; SDERR_PFX_PARSE and SDERR_SD_PIN_ERR share -2. Of these, only
	 * SDERR_BUFFER_SMALL is returned by the Java code here.
	 */
	static final int SDERR_NOKEY            = -1;
	static final int SDERR_PFX_PARSE        = -2;
	static final int SDERR_SD_PIN_ERR       = -2;
	static final int SDERR_SD_LOCKED        = -3;
	static final int SDERR_CHANGE_PIN       = -4;
	static final int SDERR_PRIVATE_CRYPT    = -5;
	static final int SDERR_PARAM_WRONG      = -6;
	static final int SDERR_EXPORT_CERT      = -7;
	static final int SDERR_WRITE_CERT       = -8;
	static final int SDERR_NO_CERT          = -9;
	static final int SDERR_PUBLIC_CRYPT     = -10;
	static final int SDERR_SIGN             = -11;
	static final int SDERR_VERIFY_SIGN      = -12;
	static final int SDERR_NEED_PIN         = -13;
	static final int SDERR_BUFFER_SMALL     = -14;
	
	
	public MSDKey() {
		int rv = 0;
		// The DrmLibrary is created before the first native call in this constructor.
		new DrmLibrary();
		rv = OpenSDKey();
		if (rv != 0) {
			m_nMediaType = GlobalNo.SOFTCERT;
		} else {
			m_nMediaType = GlobalNo.SDKEYCERT;
			CloseSDKey();
		}
	}

	protected void finalize() {
	}
	
	//pbPIN 如果本空间支持PIN，请保证HOST应用向SD控件传递相应PIN码
	public static int VerifyUserPIN(byte[] pbPIN,int nType) {
		return VerifyPIN(m_sDevKeyFileName,pbPIN,nType);
	}
	
	//pbOld,pbNew 如果本空间支持PIN，请保证HOST应用向SD控件传递相应PIN码和新PIN码
	public static int ChangeUserPIN(byte[] pbOld,byte[] pbNew,int nType) {
		return ChangePIN(m_sDevKeyFileName,pbOld,pbNew,nType);
	}
	
	//pbPIN 如果本空间支持PIN，请保证HOST应用向SD控件传递相应PIN码和其它所需参数
	public static byte[] GetUserEncKey(byte[] pbPIN,byte[] pbEncoded,int nType) {
		// pbPIN goes into the native pbRandom position and pbEncoded into pbEnKey; a null result
		// returns at once and leaves the media type unchanged.
		byte[] pbEncKey = GetEncodeKey(m_sDevKeyFileName,pbPIN,pbEncoded,nType);
		if (pbEncKey == null) {
			return null;
		}
		// Only a successful key fetch records nType, so later GetCertFileName calls follow it.
		m_nMediaType = nType;
		return pbEncKey;
	}
	
	//pbPIN 如果本空间支持PIN，请保证HOST应用向SD控件传递相应PIN码
	public static int PrepareUserCert(byte[] pbPIN, int nType) {
		int rv = 0;
		// SOFTCERT writes the user certificate to the device certificate path and any other type
		// uses the SD key path; the media type changes only when rv is 0.
		if (nType == GlobalNo.SOFTCERT) {
			rv = GetUserCert(m_sDevKeyFileName,m_sDevCertFileName,pbPIN,nType);			
		} else {
			rv = GetUserCert(m_sDevKeyFileName,m_sSDKeyCertFileName,pbPIN,nType);			
		}
		if (rv == 0) {
			m_nMediaType = nType;
		}
		return rv;
	}
	
	
	public static String GetKeyFileName() {
		return m_sDevKeyFileName;
	}
	
	public static String GetCertFileName() {
		// Any media type other than SOFTCERT selects the SD key certificate path.
		if (m_nMediaType == GlobalNo.SOFTCERT) {
			return m_sDevCertFileName;
		} else {
			return m_sSDKeyCertFileName;
		}		
	}	
	
	public static int GetCertType() {
		return m_nMediaType;
	}
	
	//私钥签名
	public static int Crypto_SignData(int nCertType,byte[] data2Sign,int data2SignLength,byte[] signature) 
	{
		// The native call writes into a 128-byte buffer, and zero or negative results pass through
		// unchanged. A result of 128 with a 64-byte signature array returns SDERR_BUFFER_SMALL
		// (-14) without copying.
		byte[] sign = new byte[GlobalNo.DRM_MLEN];
		int nRet = SignData(m_sDevKeyFileName,data2Sign,data2SignLength,sign,nCertType);				
		if (nRet <= 0)	{
			return nRet;
		}
		if (signature.length<nRet)	{
			return SDERR_BUFFER_SMALL;
		}
		System.arraycopy(sign, 0, signature, 0, nRet);		
		return nRet;
	}    
	
	//公钥验签名
    public static int Crypto_VerifySignature(int nCertType,byte[] data2Sign,int data2SignLength,byte[] signature,int signatureLength) 
    {
        // The certificate path comes from nCertType, not from the recorded media type.
        return VerifySign(nCertType == GlobalNo.SOFTCERT ? m_sDevCertFileName : m_sSDKeyCertFileName,data2Sign,data2SignLength,signature,signatureLength,nCertType);
    }    

    //公钥加密
    public static int Crypto_EncryptDataByCertificate(int nCertType,byte[] data,int dataLength,byte[] encryptedData)
    {	
    	byte[] encdata = new byte[GlobalNo.DRM_MLEN];
    	int nRet = 0;
    	String sCert;
    	if (nCertType == GlobalNo.SOFTCERT) {
    		sCert = m_sDevCertFileName;
    	} else {
    		sCert = m_sSDKeyCertFileName;    		
    	}
    	// Same copy-out rules as Crypto_SignData, using the certificate chosen from nCertType
    	// above.
    	nRet = EncData(sCert,data,dataLength,encdata,nCertType);
    	if (nRet <= 0) {
    		return nRet;
    	}
    	if (encryptedData.length < nRet) {
    		return SDERR_BUFFER_SMALL;
    	}
    	System.arraycopy(encdata,0,encryptedData,0,nRet);
    	return nRet;
    }   

    //私钥解密
    public static int Crypto_DecryptDataByPrivateKey(int nCertType,byte[] encryptedData,int encryptedDataLength,byte[] decryptedData)
    {
        byte[] decdata = new byte[GlobalNo.DRM_MLEN];
        // Decrypts with the key file, then copies the reported length out under the same rules as
        // Crypto_SignData.
        int nRet = DecData(m_sDevKeyFileName,encryptedData,encryptedDataLength,decdata,nCertType);
        if (nRet <= 0) {
            return nRet;
        }
        if (decryptedData.length < nRet) {
            return SDERR_BUFFER_SMALL;
        }
        System.arraycopy(decdata, 0, decryptedData, 0, nRet);        
        return nRet;
    }
    
    public static int Crypto_HAMCBySKey(byte[] SKey,byte[] data,int dataLength,byte[] hmacData)
    {        
    	int rv = 0;
    	// Fixed 128-byte buffer; the length the native call reports decides how much is copied
    	// into hmacData.
    	byte[] hmac = new byte[128];
    	
    	rv = HMACSHA(SKey,data,dataLength,hmac);
    	if (rv <= 0) {
    		return rv;
    	}
    	if (hmacData.length<rv) {
    		return SDERR_BUFFER_SMALL;
    	}
    	System.arraycopy(hmac,0,hmacData,0,rv);    	
        return rv;
    }	
	
    /**
     * The paths are static, so the change applies to every later call that uses them; the return
     * value is always 0.
     */
    public static int setDeviceCertPath(String cert, String key)
    {
    	m_sDevCertFileName = cert;
    	m_sDevKeyFileName = key;
    	return 0;
    }
    
    /**
     * Affects only SD key certificate use: GetCertFileName for non-SOFTCERT types, plus
     * PrepareUserCert, Crypto_VerifySignature and Crypto_EncryptDataByCertificate when given such
     * types.
     */
    public static int setSDKeyCertPath(String cert)
    {
    	m_sSDKeyCertFileName = cert;
    	return 0;
    }

}
