/*
 * Opens DRM-protected content: a content object (CO) file and its rights object (RO) file are
 * parsed, checked against each other and against a device or SDKey certificate, and the content
 * key (CEK) recovered from the RO is kept in m_sCEK for later decryption. Each file operation
 * first needs a successful DRM_VerifyPIN for the chosen cert type, which stores the PIN for later
 * MSDKey calls. Opening, checking and whole-file decryption all run parse. parse runs check, which
 * fetches the certificate and then derives the CEK through getZ (KDF plus two key unwraps) or
 * obtains it through getCEK. Reads reuse the CO, encryption method and CEK left by the last open,
 * and DRM_CloseFile clears them. Results are int codes from GlobalNo, mirrored in m_nRet for
 * DRM_GetLastErrno.
 */
package com.quatetix.DRMAgent;

import com.quatetix.MSDKey.MSDKey;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;

/**
 * DRMAgent类实现了对指定CO和RO的解析，并可进行指定格式的解密等操作
 */
public class DRMAgent
{
    // 错误号
    private int m_nRet = 0;
    
    // 加密算法
    private int m_nEncryptionMethod = 0;
    
    // 是否已经获取过设备证书
    private boolean m_bHaveGenerateDeviceCert = false;
    
    // 是否已经获取过SDKey证书
    private boolean m_bHaveGenerateSDKeyCert = false;
    
    // 是否验证过用户PIN码
    private boolean m_bHaveVerifyUserPIN = false;
    
    // 是否验证过SDKey PIN码
    private boolean m_bHaveVerifySDKeyPIN = false;

    // 设备证书
    private X509Certificate m_cDeviceCert = null;
    
    // MSDKey
    private MSDKey m_SDKey = new MSDKey();
    
    // 内容对象
    private COInfo m_sCOInfo = null;
    
    // 权限对象
    private ROInfo m_sROInfo = null;
    
    // CEK
    private byte m_sCEK[] ;
    
    // 设备证书PIN
    private byte m_sPIN[];
    
    // SDKey PIN
    private byte m_sSDKeyPIN[];
    
    // 设备证书文件名
    private String m_sDeviceCertFileName;
    
    // 加解密
    private Cipher m_sCipher = null;
    
    // 证书类型
    private int m_nFoxconnCertType = 0;

    // 构造函数
    public DRMAgent(String cert, String key){
    	// The CEK buffer is allocated once and reused: getZ and getCEK copy into it, and
    	// DRM_CloseFile zeroes it in place rather than replacing it.
    	m_sCEK = new byte[GlobalNo.AES_KEY_LENGTH];
        try {
            // ECB with no padding fits UNWRAP, which decrypts exactly one 16-byte block per step.
            m_sCipher = Cipher.getInstance("AES/ECB/NoPadding");
        } catch (Exception e) {
        	// A failure leaves m_sCipher null and records the code, but construction still
        	// completes; UNWRAP tries to create the cipher again.
        	m_nRet = GlobalNo.DRMAGENT_GENERATE_CIPHER_ERROR;
        }
        // Static call, so the certificate and key paths go to MSDKey, not to fields of this agent.
        MSDKey.setDeviceCertPath(cert, key);
    }

    /**
     * 获取错误号
     * 
     * @return 错误号
     */
    public int DRM_GetLastErrno()
    {
        // Returns the code from the most recent call that stored one, which need not be the last
        // public call made.
        return m_nRet;
    }
    
    /**
     * 获取证书类型
     * 
     * @return 0-设备证书;1-SDEKY;-1-不确定
     */
    protected int DRM_GetCertType()
    {
        int iCertType = MSDKey.GetCertType();
        
        // Any value other than 0 or 1 is logged and collapsed to -1, so callers see only three
        // outcomes.
        if (iCertType != 0
            && iCertType != 1) {
            DRMUtil.log("[DRMAgent]GetCertType return : " + iCertType);
            
            iCertType = -1;
        }
        
        return iCertType;
    }

    /**
     * 打开文件，并对CO和RO进行解析
     * 
     * @param sCOFileName
     *            CO文件名
     * @param sROFileName
     *            RO文件名
     * @return >=0 - 文件解密长度 <0 - 错误号
     * 
     */
    public int DRM_OpenFile(String sCOFileName, String sROFileName) throws Exception
    {
        // Delegates with the agent's default cert type field, which starts at 0.
        return DRM_OpenFile(sCOFileName, sROFileName, m_nFoxconnCertType);
    }

    /**
     * 打开文件，并对CO和RO进行解析
     * 
     * @param sCOFileName
     *            CO文件名
     * @param sROFileName
     *            RO文件名
     * @param nCertType
     *            证书类型 (0 - 设备证书 1 - SDEKY)
     * @return >=0 - 文件解密长度 <0 - 错误号
     * 
     */
    protected int DRM_OpenFile(String sCOFileName, String sROFileName, int nCertType) throws Exception
    {
        // Checks parameter's validity
        if (sCOFileName == null || sROFileName == null)
        {
            return GlobalNo.DRMAGENT_PARAMETERS_ERROR;
        }

        // Checked before any file is touched: without a verified PIN for this type, no CO or RO
        // object is created and the previous ones stay in place.
        if (!haveVerifyPIN(nCertType))
        {
            return GlobalNo.PERMISSION_NOT_VERIFY_USER_PIN;
        }      
        // Replaces any CO and RO from an earlier open; the old CEK stays in m_sCEK until parse
        // overwrites it.
        m_sCOInfo = new COInfo(sCOFileName);
        m_sROInfo = new ROInfo(sROFileName);
        
        // parse also validates nCertType, fetches the certificate and fills m_sCEK, so a zero
        // result means the file is ready for DRM_ReadFile.
        m_nRet = parse(nCertType);
        if (m_nRet != 0)
        {            
            DRMUtil.log("[DRMAgent]DRM_OpenFile parse nCertType : " + nCertType);
            DRMUtil.log("[DRMAgent]DRM_OpenFile parse return : " + m_nRet);
            return m_nRet;
        }

        // On success the plaintext length is returned instead of 0, so callers tell success from
        // failure by sign.
        return (int)m_sCOInfo.getPlaintextLength();
    }

    /**
     * 读取文件
     * 
     * @param sBuffer
     *            缓冲区
     * @param nBufferSize
     *            读取长度
     * @param nOffset
     *            偏移值
     * @return >=0 - 读取文件长度 <0 - 发生错误
     * 
     */
    public int DRM_ReadFile(byte[] sBuffer, int nBufferSize, int nOffset) throws Exception
    {
        return DRM_ReadFile(sBuffer, nBufferSize, nOffset, m_nFoxconnCertType);
    }

    /**
     * 读取文件
     * 
     * @param sBuffer
     *            缓冲区
     * @param nBufferSize
     *            读取长度
     * @param nOffset
     *            偏移值
     * @param nCertType
     *            证书类型 (0 - 设备证书 1 - SDEKY)
     * @return >=0 - 读取文件长度 <0 - 发生错误
     * 
     */
    protected int DRM_ReadFile(byte[] sBuffer, int nBufferSize, int nOffset, int nCertType) throws Exception
    {
        // Checks parameter's validity
        if (sBuffer == null || nBufferSize <= 0 || nOffset < 0 || sBuffer.length != nBufferSize)
        {
            // The array length must equal nBufferSize; for example, a 4096-byte array passed with
            // nBufferSize 1024 is rejected.
            return GlobalNo.DRMAGENT_PARAMETERS_ERROR;
        }
        
        if (!haveVerifyPIN(nCertType))
        {
            return GlobalNo.PERMISSION_NOT_VERIFY_USER_PIN;
        }
        
        // Relies on the CO, encryption method and CEK set by the last successful DRM_OpenFile;
        // before any open, or after DRM_CloseFile, m_sCOInfo is null and this call throws
        // NullPointerException.
        m_nRet = m_sCOInfo.decryptContent(m_nEncryptionMethod, m_sCEK, sBuffer, nBufferSize, nOffset);
        
        return m_nRet;
    }

    /**
     * 关闭文件
     * 
     * @return 错误号
     * 
     */
    public int DRM_CloseFile()
    {
        return DRM_CloseFile(m_nFoxconnCertType);
    }

    /**
     * 关闭文件
     * 
     * @param nCertType
     *            证书类型 (0 - 设备证书 1 - SDEKY)
     * @return 错误号
     * 
     */
    protected int DRM_CloseFile(int nCertType)
    {
        if (!haveVerifyPIN(nCertType))
        {
            return GlobalNo.PERMISSION_NOT_VERIFY_USER_PIN;
        }

        // With the parsed objects dropped, a later DRM_ReadFile needs a new DRM_OpenFile.
        m_sCOInfo = null;
        m_sROInfo = null;
        
        // The CEK is overwritten with zeros in place, so no key bytes stay in the reused buffer.
        for (int i = 0; i < GlobalNo.AES_KEY_LENGTH; i++)
        {
            m_sCEK[i] = 0;
        }
        // Not a close status: this is whatever code the last operation left in m_nRet.
        return m_nRet;
    }

    /**
     * 校验CO和RO文件合法性
     * 
     * @param sCOFileName
     *            CO文件名
     * @param sROFileName
     *            RO文件名
     * @return 错误号
     * 
     */
    public int DRM_CheckFile(String sCOFileName, String sROFileName) throws Exception
    {
        return DRM_CheckFile(sCOFileName, sROFileName, m_nFoxconnCertType);
    }

    /**
     * 校验CO和RO文件合法性
     * 
     * @param sCOFileName
     *            CO文件名
     * @param sROFileName
     *            RO文件名
     * @param nCertType
     *            证书类型 (0 - 设备证书 1 - SDEKY)
     * @return 错误号
     * 
     */
    protected int DRM_CheckFile(String sCOFileName, String sROFileName, int nCertType) throws Exception
    {
        if (!haveVerifyPIN(nCertType))
        {
            return GlobalNo.PERMISSION_NOT_VERIFY_USER_PIN;
        }        
        // Follows the same parse path as DRM_OpenFile, then adds an integrity check of the CO
        // bytes against the RO.
        m_sCOInfo = new COInfo(sCOFileName);
        m_sROInfo = new ROInfo(sROFileName);
        
        m_nRet = parse(nCertType);
        if (m_nRet != 0)
        {
            DRMUtil.log("[DRMAgent]DRM_CheckFile parse nCertType : " + nCertType);
            DRMUtil.log("[DRMAgent]DRM_CheckFile parse return : " + m_nRet);
            return m_nRet;
        }
        
        // check hash value
        String sHash = DRMUtil.toHexString(MSDKey.getFileHash(sCOFileName, 1));

        // The RO carries the expected CO hash as a hex string. It must match the hex form of
        // MSDKey.getFileHash character for character, because String.equals is case-sensitive.
        if (!m_sROInfo.getCOHash().equals(sHash))
        {
            DRMUtil.log("[DRMAgent]DRM_CheckFile CO Hash not equal");

            return GlobalNo.CHECK_CO_HASH_ERROR;
        }
        else
        {
            return 0;
        }
    }

    /**
     * 将MKA加密文件解成明文
     * 
     * @param sCOFileName
     *            CO文件名
     * @param sROFileName
     *            RO文件名
     * @param sOutputFileName
     *            输出文件名
     * @return 错误号
     *
     */
    public int DRM_DecryptWholeFile(String sCOFileName, String sROFileName, String sOutputFileName) throws Exception
    {
        return DRM_DecryptWholeFile(sCOFileName, sROFileName, sOutputFileName, m_nFoxconnCertType);
    }

    /**
     * 将MKA加密文件解成明文
     * 
     * @param sCOFileName
     *            CO文件名
     * @param sROFileName
     *            RO文件名
     * @param sOutputFileName
     *            输出文件名
     * @param nCertType
     *            证书类型 (0 - 设备证书 1 - SDEKY)
     * @return 错误号
     * 
     */
    protected int DRM_DecryptWholeFile(String sCOFileName, String sROFileName, String sOutputFileName, int nCertType)
        throws Exception
    {
        // Checks parameters' validity
        if (sCOFileName == null || sROFileName == null || sOutputFileName == null || nCertType < GlobalNo.SOFTCERT
            || nCertType > GlobalNo.SDKEYCERT)
        {
            // Unlike DRM_OpenFile, this method checks the type range up front, before the PIN
            // check.
            return GlobalNo.DRMAGENT_PARAMETERS_ERROR;
        }

        if (!haveVerifyPIN(nCertType))
        {
            return GlobalNo.PERMISSION_NOT_VERIFY_USER_PIN;
        }

        m_sCOInfo = new COInfo(sCOFileName);
        m_sROInfo = new ROInfo(sROFileName);
        
        m_nRet = parse(nCertType);
        if (m_nRet != 0)
        {            
            DRMUtil.log("[DRMAgent]DRM_DecryptWholeFile parse nCertType : " + nCertType);
            DRMUtil.log("[DRMAgent]DRM_DecryptWholeFile parse return : " + m_nRet);
            return m_nRet;
        }

        // Writes the whole plaintext to sOutputFileName, using the method and CEK that parse just
        // set.
        m_nRet = m_sCOInfo.decryptWholeFile(m_nEncryptionMethod, m_sCEK, sOutputFileName);
        if (m_nRet != 0)
        {
            DRMUtil.log("[DRMAgent]DRM_DecryptWholeFile decryptWholeFile return : " + m_nRet);
        }
        
        return m_nRet;
    }

    /**
     * 获取设备证书ID
     * 
     * @return 设备证书ID
     * 
     */
    public String DRM_GetCertID() throws Exception
    {
        return DRM_GetCertID(m_nFoxconnCertType);
    }

    /**
     * 获取设备证书ID
     * 
     * @param nCertType
     *            证书类型 (0 - 设备证书 1 - SDEKY)
     * @return 设备证书ID
     * 
     */
    protected String DRM_GetCertID(int nCertType) throws Exception
    {
        // For a type that is neither SOFTCERT nor SDKEYCERT, haveVerifyPIN already returns false,
        // so such a type stops here with the PIN error in m_nRet.
        if (!haveVerifyPIN(nCertType))
        {
            m_nRet = GlobalNo.PERMISSION_NOT_VERIFY_USER_PIN;
            return null;
        }
        
        if (nCertType < GlobalNo.SOFTCERT || nCertType > GlobalNo.SDKEYCERT)
        {
            m_nRet = -1;
            return null;
        }
        
        // Fetches and parses the certificate on every call, overwriting m_cDeviceCert.
        m_nRet = getDeviceCert(nCertType);
        if (m_nRet != 0)
        {
            DRMUtil.log("[DRMAgent]DRM_GetCertID getDeviceCert nCertType : " + nCertType);
            DRMUtil.log("[DRMAgent]DRM_GetCertID getDeviceCert return : " + m_nRet);
            return null;
        }
        else
        {
            // BigInteger.toString(16) gives lowercase hex without leading zeros, for example
            // serial 4660 gives "1234"; check parses the RO's ID back with the same radix.
            return m_cDeviceCert.getSerialNumber().toString(16);
        }
    }

    /**
     * 获取RO信息
     * 
     * @param sROFileName
     *            RO文件名
     * @param pROInfo
     *            RO信息对象
     * @return 错误号
     * 
     */
    public int DRM_GetROInfo(String sROFileName, ROInfo pROInfo) throws Exception
    {
        if (sROFileName == null || pROInfo == null)
        {
            return GlobalNo.DRMAGENT_PARAMETERS_ERROR;
        }

        // Needs no PIN and leaves the agent's own CO, RO and CEK untouched; it only fills the
        // caller's object.
        pROInfo.SetROFileName(sROFileName);
        
        return pROInfo.parse();
    }

    /**
     * 获取CO信息
     * 
     * @param sCOFileName
     *            CO文件名
     * @param pCOInfo
     *            CO信息对象
     * @return 错误号
     * 
     */
    public int DRM_GetCOInfo(String sCOFileName, COInfo pCOInfo)
        throws Exception
    {
        if (sCOFileName == null || pCOInfo == null)
        {
            return GlobalNo.DRMAGENT_PARAMETERS_ERROR;
        }

        // Like DRM_GetROInfo, this works only on the caller's object and needs no verified PIN.
        pCOInfo.SetCOFileName(sCOFileName);        
        
        return pCOInfo.parse();
    }

    /**
     * 验证用户证书PIN码
     * 
     * @param sBuffer
     *            PIN码
     * @return (>0 :证书可尝试错误次数) (<0 ：错误信息)
     */
    public int DRM_VerifyPIN(byte[] sBuffer)
    {
        return DRM_VerifyPIN(sBuffer, m_nFoxconnCertType);
    }

    /**
     * 验证用户证书PIN码
     * 
     * @param sBuffer
     *            PIN码
     * @param nCertType
     *            证书类型 (0 - 设备证书 1 - SDEKY)
     * @return (>0 :证书可尝试错误次数) (<0 ：错误信息)
     * 
     */
    protected int DRM_VerifyPIN(byte[] sBuffer, int nCertType)
    {
        // Checks parameters' validity
        if (sBuffer == null || nCertType < GlobalNo.SOFTCERT || nCertType > GlobalNo.SDKEYCERT)
        {
            return GlobalNo.DRMAGENT_PARAMETERS_ERROR;
        }
        
        // The length limit is checked before MSDKey is called, so an overlong PIN is rejected
        // without reaching it.
        if (sBuffer.length > GlobalNo.SDKEY_PIN_MAX_LENGTH)
        {
            return GlobalNo.SDKEY_PIN_LENGTH_LARGE;
        }
        
        // 验证用户PIN码
        m_nRet = MSDKey.VerifyUserPIN(sBuffer, nCertType);
        
        // Only a zero result stores the PIN. A failed attempt keeps any earlier verified flag and
        // stored PIN for this type.
        if (m_nRet == 0)
        {
            // 保存PIN码
            if (nCertType == GlobalNo.SOFTCERT)
            {
                // A private copy is kept because later MSDKey calls (PrepareUserCert,
                // GetUserEncKey) take the PIN from here through getUserCertPIN.
                m_sPIN = new byte[sBuffer.length];
                System.arraycopy(sBuffer, 0, m_sPIN, 0, sBuffer.length);
                m_bHaveVerifyUserPIN = true;
            }
            else
            {
                m_sSDKeyPIN = new byte[sBuffer.length];
                System.arraycopy(sBuffer, 0, m_sSDKeyPIN, 0, sBuffer.length);
                m_bHaveVerifySDKeyPIN = true;
            }            
        }
                
        // Positive values pass through as the remaining-attempts count; 0 and negative values go
        // through getSDKeyErrno, for example -3 becomes SDKEY_LOCKED.
        return m_nRet > 0 ? m_nRet : getSDKeyErrno(m_nRet);
    }

    /**
     * 修改设备证书PIN码
     * 
     * @param sOldPIN
     *            原PIN码
     * @param sNewPIN
     *            新PIN码
     * @param nCertType
     *            证书类型(0 - 设备证书 1 - SDEKY)
     * @return 错误号
     * 
     */
    protected int DRM_ChangePIN(byte[] sOldPIN, byte[] sNewPIN, int nCertType)
    {
        // Checks parameters' validity
        if (sOldPIN == null || sNewPIN == null || nCertType < GlobalNo.SOFTCERT || nCertType > GlobalNo.SDKEYCERT)
        {
            return GlobalNo.DRMAGENT_PARAMETERS_ERROR;
        }

        if (sOldPIN.length > GlobalNo.SDKEY_PIN_MAX_LENGTH
            || sNewPIN.length > GlobalNo.SDKEY_PIN_MAX_LENGTH)
        {
            return GlobalNo.SDKEY_PIN_LENGTH_LARGE;
        }
        
        // No PIN check comes first; the old PIN is handed straight to MSDKey.
        m_nRet = MSDKey.ChangeUserPIN(sOldPIN, sNewPIN, nCertType);        
        
        // On success the new PIN replaces the stored one and the type counts as verified, so a
        // successful change also satisfies haveVerifyPIN.
        if (m_nRet == 0)
        {
            // 保存PIN码
            if (nCertType == GlobalNo.SOFTCERT)
            {
                m_sPIN = new byte[sNewPIN.length];
                System.arraycopy(sNewPIN, 0, m_sPIN, 0, sNewPIN.length);
                m_bHaveVerifyUserPIN = true;
            }
            else
            {
                m_sSDKeyPIN = new byte[sNewPIN.length];
                System.arraycopy(sNewPIN, 0, m_sSDKeyPIN, 0, sNewPIN.length);
                m_bHaveVerifySDKeyPIN = true;
            }            
        }
        
        // Unlike DRM_VerifyPIN, a positive result is not passed through: it falls to the default
        // case and becomes SDKEY_UNKOWN_ERROR.
        return getSDKeyErrno(m_nRet);        
    }

    /**
     * 解析CO和RO
     * 
     * @param nCertType
     *            证书类型 (0 - 设备证书 1 - SDEKY)
     * @return 错误号
     * 
     */
    private int parse(int nCertType) throws Exception
    {
        // Checks parameter's validity
        if (nCertType < GlobalNo.SOFTCERT || nCertType > GlobalNo.SDKEYCERT)
        {
            return GlobalNo.DRMAGENT_PARAMETERS_ERROR;
        }
        
        // The RO is parsed before the CO, and check needs both, because it compares the RO's GUID
        // with the CO's content ID and reads key material from the RO.
        m_nRet = m_sROInfo.parse();
        if (m_nRet != 0)
        {            
            DRMUtil.log("[DRMAgent]parse nCertType : " + nCertType);
            DRMUtil.log("[DRMAgent]parse RO parse return : " + m_nRet);
            return m_nRet;
        }
        
        m_nRet = m_sCOInfo.parse();
        if (m_nRet != 0)
        {            
            DRMUtil.log("[DRMAgent]parse nCertType : " + nCertType);
            DRMUtil.log("[DRMAgent]parse CO parse return : " + m_nRet);
            return m_nRet;
        }
        
        m_nRet = check(nCertType);
        if (m_nRet != 0)
        {
            DRMUtil.log("[DRMAgent]parse nCertType : " + nCertType);
            DRMUtil.log("[DRMAgent]parse check return : " + m_nRet);
            return m_nRet;            
        }
        else
        {
            return 0;
        }
    }

    /**
     * 校验CO和RO合法性
     * 
     * @param nCertType
     *            证书类型 (0 - 设备证书 1 - SDEKY)
     * @return 错误号
     * 
     */
    private int check(int nCertType) throws Exception
    {
        // Stored before any test, so this CO's method stays in the field even when a later check
        // fails.
        m_nEncryptionMethod = m_sCOInfo.getEncryptionMethod();
        
        // The RO applies only to the CO whose content ID equals its GUID.
        if(!m_sROInfo.getGuid().equals(m_sCOInfo.getContentID()))
        {
            return GlobalNo.CHECK_GUID_NOT_EQUAL;
        }
        
        // The certificate is fetched only for encrypted content whose RO names a device cert ID;
        // otherwise no serial match is required here.
        if (m_nEncryptionMethod != GlobalNo.NOENCRYPTED
            && m_sROInfo.getDeviceCertID() != null)
        {
            m_nRet = getDeviceCert(nCertType);            
            if (m_nRet != 0)
            {
                return m_nRet;
            }
            
            // The RO holds the ID as hex, which is parsed back and compared numerically with the
            // serial; "00ff" and "ff" both equal 255, so leading zeros do not matter.
            BigInteger nCertId = new BigInteger(m_sROInfo.getDeviceCertID(),
                16);
            if (!nCertId.equals(m_cDeviceCert.getSerialNumber()))
            {
                return GlobalNo.CHECK_DEVICE_CERT_ID_ERROR;
            }
        }
        
        switch (nCertType)
        {
            // With the device certificate, content encrypted as AESSDRSA or SM1 is refused before
            // any key work.
            case GlobalNo.SOFTCERT:
                if (m_nEncryptionMethod == GlobalNo.AESSDRSA)
                {
                    return GlobalNo.ENCRYPTED_NO_SDKEY_ERROR;
                }
                else if (m_nEncryptionMethod == GlobalNo.SM1)
                {
                    return GlobalNo.ENCRYPTED_NO_SDKEY_ERROR;
                }
                break;
            case GlobalNo.SDKEYCERT:
                break;
            default:
                return GlobalNo.DRMAGENT_PARAMETERS_ERROR;
        }
        
        // The DRM version in RO decides how the CEK is obtained.
        if (m_sROInfo.isDRMVersion())
        {
            // On this path C1, C2 and the wrapped KCEK from the RO are all used, and the RO's HMAC
            // and hash are checked as well.
            m_nRet = getZ(nCertType);
            if (m_nRet != 0)
            {
                return m_nRet;
            }
        }
        else
        {
            // On this path the RO's CEK cipher is used as is or decrypted by MSDKey, with no HMAC
            // check.
            m_nRet = getCEK(nCertType);
            if (m_nRet != 0)
            {
                return m_nRet;
            }
        }
        
        return 0;
    }

    /**
     * 获取Z, 并由此解出CEK
     * 
     * @param nCertType
     *            证书类型 (0 - 设备证书 1 - SDEKY)
     * @return 错误号
     * 
     */
    private int getZ(int nCertType) throws Exception
    {
        // Z stays null for unencrypted content, and the derivation below is skipped, leaving
        // m_sCEK unchanged.
        byte[] Z = null;
        switch (m_nEncryptionMethod)
        {
            case GlobalNo.NOENCRYPTED:
                break;
            case GlobalNo.AESNORSA:
            	// For AESNORSA no MSDKey call is made: Z is the 117 bytes of C1 starting at offset
            	// 11, so C1 must be at least 128 bytes long.
            	Z = new byte[117];
            	System.arraycopy(m_sROInfo.getC1(), 11, Z, 0, Z.length);
                break;
            case GlobalNo.AESSOFTRSA:
            case GlobalNo.AESSDRSA:
            case GlobalNo.SM1:
                // The stored PIN for this type and C1 go to MSDKey, which returns Z; null means Z
                // could not be obtained.
                Z = MSDKey.GetUserEncKey(getUserCertPIN(nCertType), m_sROInfo.getC1(), nCertType);
            	if (Z == null)
    	        {
            		DRMUtil.log("[DRMAgent]getZ nCertType : " + nCertType);
            		// Diagnostics only. DRM_GetCertID fetches the certificate again and overwrites
            		// m_nRet, which the return below does not use.
            		DRMUtil.log("[DRMAgent]getZ CertID : " + DRM_GetCertID(nCertType));
            		DRMUtil.log("[DRMAgent]getZ RO DeviceCertID : " + m_sROInfo.getDeviceCertID());
            		
            		return GlobalNo.SDKEY_DECRYPTED_ERROR;
    	        }
                break;
            default:
                return GlobalNo.CO_DCF_INVALID_ENCRYPTIONMETHOD;
        }
        if (m_nEncryptionMethod != GlobalNo.NOENCRYPTED)
        {
            byte[] ZOctet = new byte[GlobalNo.DRM_MLEN];
            // Z is right-aligned in a DRM_MLEN buffer, and the first ZOctet.length - Z.length
            // bytes stay zero, so Z must not be longer than DRM_MLEN.
            System.arraycopy(Z, 0, ZOctet, ZOctet.length - Z.length, Z.length);
            // The KEK is the first AES_KEY_LENGTH bytes of SHA-1(ZOctet || 00 00 00 01).
            byte KEK[] = KDF(ZOctet, GlobalNo.AES_KEY_LENGTH);
            
            if (KEK == null)
            {
                return GlobalNo.RO_GET_KEK_ERROR;
            }
            
            // Step 4
            byte K[] = UNWRAP(KEK, m_sROInfo.getC2());
            // null means the unwrapped integrity value was not all 0xA6 bytes.
            if (K == null)
            {
                return GlobalNo.RO_GET_K_ERROR;
            }
            
            byte KMAC[] = new byte[16];
            byte KREK[] = new byte[16];
            // K must be at least 32 bytes: the first 16 become the MAC key, and the next 16 the
            // key that unwraps the CEK.
            System.arraycopy(K, 0, KMAC, 0, 16);
            System.arraycopy(K, 16, KREK, 0, 16);

            byte[] CEK = UNWRAP(KREK, m_sROInfo.getKCEK());
            if (CEK == null)
            {
                return GlobalNo.RO_GET_CEK_ERROR;
            }
            // The CEK is stored before the HMAC and hash check, so m_sCEK already holds it when
            // that check fails.
            System.arraycopy(CEK, 0, m_sCEK, 0, GlobalNo.AES_KEY_LENGTH);            
                        
            // Check hash & HMAC
            m_nRet = m_sROInfo.checkHMACAndHash(KMAC);
            if (m_nRet != 0)
            {
                return m_nRet;
            }
        }
        
        return 0;
    }

    /**
     * 密钥解包算法实现, 用于UNWRAP(KEK, C2)和UNWRAP(KREK, KCEK), 即CEK
     * 
     * @param K
     *            解包密钥
     * @param C
     *            被包装的密钥数据
     * @return 解包后的密钥, 校验失败时返回null
     * 
     */
    private byte[] UNWRAP(byte[] K, byte[] C) throws Exception
    {
        // step 1
        int n = C.length / 8 - 1;
        // n is the number of 64-bit key blocks and s the number of unwrap steps; for example, a
        // 40-byte C gives n = 4, s = 24 and a 32-byte result.
        int s = 6 * n;

        byte[] sConcatenateByte_A_R = new byte[16];
        byte[] sTmpByte_A_XOR_t = new byte[8];
                
        int i;        
        SecretKeySpec skeySpec = new SecretKeySpec(K, "AES");
                
        if (m_sCipher == null)
        {
            m_sCipher = Cipher.getInstance("AES/ECB/NoPadding");
        }
        
        // step 2
        byte[][] A = new byte[s + 1][];
        // Every intermediate A and R block is kept, one row per step t, so memory grows with s
        // times n. Row s holds the input and row 0 the result.
        byte[][][] R = new byte[s + 1][n + 1][];

        for (i = 0; i <= s; i++)
        {
            A[i] = new byte[8];
            for (int j = 0; j <= n; j++)
            {
                R[i][j] = new byte[8];
            }
        }

        // The first 8 bytes of C are the integrity value A, and the rest fill R[s][1..n].
        System.arraycopy(C, 0, A[s], 0, 8);
        for (i = 1; i <= n; i++)
        {
            System.arraycopy(C, i * 8, R[s][i], 0, 8);
        }
        // step 3
        for (int t = s; t >= 1; t--)
        {
            System.arraycopy(A[t], 0, sTmpByte_A_XOR_t, 0, 8);
            
            // t goes big-endian into the low 4 bytes of A, which equals XOR with the 64-bit t
            // while t fits in 32 bits; for example, t = 24 changes only byte 7.
            byte tByte[] = Int2Bytes(t);            
            
            for (i = 4; i < 8; i++)
            {
                sTmpByte_A_XOR_t[i] = (byte)(sTmpByte_A_XOR_t[i] ^ tByte[i - 4]);
            }
                        
            System.arraycopy(sTmpByte_A_XOR_t, 0, sConcatenateByte_A_R, 0, 8);
            System.arraycopy(R[t][n], 0, sConcatenateByte_A_R, 8, 8);
            
            // One AES block decryption of (A xor t) || R[n] per step, re-initialised each time
            // with the same key.
            m_sCipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] original = m_sCipher.doFinal(sConcatenateByte_A_R);
            
            // The decrypted high half becomes the new A and the low half the new R[1], while
            // R[1..n-1] shift up to R[2..n], reversing the rotation done when wrapping.
            System.arraycopy(original, 0, A[t - 1], 0, 8);
            System.arraycopy(original, 8, R[t - 1][1], 0, 8);
            for (i = 2; i <= n; i++)
            {
                System.arraycopy(R[t][i - 1], 0, R[t - 1][i], 0, 8);
            }
        }

        // step 4, the initial value must be A6A6A6A6A6A6A6A6
        for (i = 0; i < 8; i++)
        {
            // Any byte other than 0xA6 means the key or the data is wrong; this is reported as
            // null rather than as an exception.
            if (A[0][i] != (byte) 0xA6)
            {
                return null;
            }
        }

        // The plaintext is R[0][1..n] joined, C.length - 8 bytes in all.
        byte[] P = new byte[C.length - 8];
        for (i = 1; i <= n; i++)
        {
            System.arraycopy(R[0][i], 0, P, (i - 1) * 8, 8);
        }
        
        return P;
    }
    
    /**
     * 密钥衍生函数
     * 
     * @param IntOctet
     *            密钥衍生的输入
     * @param kLen
     *            要求导出的密钥的长度
     * @return 导出的密钥
     * 
     */
    // ResultOctet = KDF(IntOctet, kLen)
    private byte[] KDF(byte[] IntOctet, int kLen) throws Exception
    {
        // step2
        int hLen = 20;
        int num = kLen / hLen;
        if (kLen % hLen != 0)
        {
            num++;
        }

        // step 3
        byte[] ResultOctet = null;
        
        // step 4, compute T1 = H(X || 32 bits of binary
        // representation of 1, most significant bit first)
        Digest digest = new SHA1Digest();
        // Only one SHA-1 block is computed, so kLen must be at most 20 bytes; a larger kLen makes
        // the copy below throw.
        digest.update(IntOctet, 0, IntOctet.length);
        // The counter 1 is appended as the four bytes 00 00 00 01 from Int2Bytes.
        digest.update(Int2Bytes(1), 0, Int2Bytes(1).length);
        
        byte[] out = new byte[digest.getDigestSize()];		
        digest.doFinal(out, 0);
        
        ResultOctet = new byte[kLen];
        System.arraycopy(out, 0, ResultOctet, 0, kLen);
        
        return ResultOctet;
    }

    /**
     * 将整数转换成字节数组，字节数组的长度为4个字节，高位在前
     * 
     * @param num
     *            待转换的整数
     * @return 一个字节数组
     * 
     */
    private byte[] Int2Bytes(int num)
    {
        // int整数的长度是4个字节
        byte[] b = new byte[4];
        
        for (int i = 0; i < 4; i++)
        {
            // Subtraction binds tighter than the shift, so this is num >>> (24 - 8i); for example,
            // 0x01020304 gives {01, 02, 03, 04}.
            b[i] = (byte)(num >>> 24 - i * 8);
        }
        return b;
    }

    /**
     * 获取CEK
     * 
     * @param nCertType
     *            证书类型 (0 - 设备证书 1 - SDEKY)
     * @return 错误号
     * 
     */
    private int getCEK(int nCertType) throws Exception
    {
        byte[] key = null;
        switch (m_nEncryptionMethod)
        {
            case GlobalNo.NOENCRYPTED:
                break;
            case GlobalNo.AESNORSA:
                key = m_sROInfo.getCEKCipher();                
                // For AESNORSA the RO's CEK field is taken as the key itself, without decryption,
                // and its first AES_KEY_LENGTH bytes are used.
                System.arraycopy(key, 0, m_sCEK, 0, GlobalNo.AES_KEY_LENGTH);
                break;
            case GlobalNo.AESSOFTRSA:
            case GlobalNo.AESSDRSA:
            case GlobalNo.SM1:
                // The other methods have MSDKey decrypt the RO's CEK cipher with the stored PIN
                // for this type.
                key = MSDKey.GetUserEncKey(getUserCertPIN(nCertType), m_sROInfo.getCEKCipher(), nCertType);
                
                if (key == null)
    	        {
                	DRMUtil.log("[DRMAgent]getCEK nCertType : " + nCertType);
                    DRMUtil.log("[DRMAgent]getCEK CertID : " + DRM_GetCertID(nCertType));
                    DRMUtil.log("[DRMAgent]getCEK RO DeviceCertID : " + m_sROInfo.getDeviceCertID());
                    
                    return GlobalNo.SDKEY_DECRYPTED_ERROR;
    	        }
                
                System.arraycopy(key, 0, m_sCEK, 0, GlobalNo.AES_KEY_LENGTH);
                break;
            default:
                return GlobalNo.CO_DCF_INVALID_ENCRYPTIONMETHOD;
        }
        
        return 0;
    }

    /**
     * 获取设备证书
     * 
     * @param nCertType
     *            证书类型 (0 - 设备证书 1 - SDEKY)
     * @return 错误号
     * 
     */
    private int getDeviceCert(int nCertType) throws Exception
    {
        // The stored PIN for this type is passed; if neither DRM_VerifyPIN nor DRM_ChangePIN has
        // succeeded for it, that PIN is null.
        m_nRet = MSDKey.PrepareUserCert(getUserCertPIN(nCertType), nCertType);
        if (m_nRet != 0)
        {
            return m_nRet;
        }
        
        // MSDKey names the file holding the prepared certificate, which is read back here and
        // parsed as X.509.
        m_sDeviceCertFileName = MSDKey.GetCertFileName();
               
        InputStream inDeviceSignCert = new FileInputStream(m_sDeviceCertFileName);
        byte[] sCert = new byte[GlobalNo.CERT_FILE_SIZE];
        // A single read of up to CERT_FILE_SIZE bytes, and only the bytes it returns are parsed;
        // an empty file (-1) gives SDKEY_GET_CERT_ERROR.
        int len = inDeviceSignCert.read(sCert);
        if (len == -1)
	    {
            inDeviceSignCert.close();
            return GlobalNo.SDKEY_GET_CERT_ERROR;
	    }                
        
        inDeviceSignCert.close();
        
        ByteArrayInputStream sbs = new ByteArrayInputStream(sCert, 0, len);
        
        // Generates Device Cert
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        m_cDeviceCert = (X509Certificate)cf.generateCertificate(sbs);
        
        // The two generated flags exclude each other: fetching one type's certificate clears the
        // other's flag, since m_cDeviceCert holds only one certificate.
        if (nCertType == GlobalNo.SOFTCERT)
        {
            m_bHaveGenerateDeviceCert = true;
            m_bHaveGenerateSDKeyCert = false;
        }
        else if (nCertType == GlobalNo.SDKEYCERT)
        {
            m_bHaveGenerateDeviceCert = false;
            m_bHaveGenerateSDKeyCert = true;
        }
        
        return 0;
    }

    /**
     * 获取设备证书PIN码
     * 
     * @param nCertType
     *            证书类型 (0 - 设备证书 1 - SDEKY)
     * @return PIN码
     * 
     */
    private byte[] getUserCertPIN(int nCertType)
    {
        // Any type other than SOFTCERT yields the SDKey PIN, which is null until that type has
        // been verified or changed.
        if (nCertType == GlobalNo.SOFTCERT)
        {
            return m_sPIN;
        }
        else
        {
            return m_sSDKeyPIN;
        }
    }

    /**
     * 是否验证过PIN码
     * 
     * @param nCertType
     *            证书类型 (0 - 设备证书 1 - SDEKY)
     * @return 是否验证过PIN码
     * 
     */
    private boolean haveVerifyPIN(int nCertType)
    {
        if (nCertType == GlobalNo.SOFTCERT)
        {
            return m_bHaveVerifyUserPIN;
        }
        else if (nCertType == GlobalNo.SDKEYCERT)
        {
            return m_bHaveVerifySDKeyPIN;
        }
        else
        {
            // Unknown types count as unverified, so every method that calls haveVerifyPIN rejects
            // them.
            return false;
        }
    }

    /**
     * 是否已经获取过设备证书
     * 
     * @param nCertType
     *            证书类型 (0 - 设备证书 1 - SDEKY)
     * @return 是否已经获取过设备证书
     * 
     */
    private boolean haveGenerateDeviceCert(int nCertType)
    {
        if (nCertType == GlobalNo.SOFTCERT)
        {
            return m_bHaveGenerateDeviceCert;
        }
        else if (nCertType == GlobalNo.SDKEYCERT)
        {
            return m_bHaveGenerateSDKeyCert;
        }
        else
        {
            return false;
        }
    }

    /**
     * 获取SDKey的错误代码
     * 
     * @param nRet
     *            SDKey错误代码
     * @return SDKEY错误代码
     * 
     */
    private int getSDKeyErrno(int nRet)
    {
        // Maps MSDKey codes -9 to -1 onto GlobalNo codes; 0 stays 0, and anything else, positive
        // values included, becomes SDKEY_UNKOWN_ERROR.
        switch (nRet)
        {
            case -9:
                return GlobalNo.SDKEY_GET_INFO_FROM_DEVICE_ERROR;
            case -8:
                return GlobalNo.SDKEY_WRITE_CERT_FILE_ERROR;
            case -7:
                return GlobalNo.SDKEY_GET_CERT_ERROR;
            case -6:
                return GlobalNo.SDKEY_PARAMETERS_ERROR;
            case -5:
                return GlobalNo.SDKEY_DECRYPTED_ERROR;
            case -4:
                return GlobalNo.SDKEY_CHANGE_PIN_ERROR;
            case -3:
                return GlobalNo.SDKEY_LOCKED;
            case -2:
                return GlobalNo.SDKEY_VERIFY_PIN_ERROR;
            case -1:
                return GlobalNo.SDKEY_NOT_EXIST;
            case 0:
                return 0;
            default:
                return GlobalNo.SDKEY_UNKOWN_ERROR;
        }
    }
    
    /**
     * Formats bytes as a hex dump. Each 16-byte row starts on a new line with its offset written
     * as 0x plus 8 zero-padded hex digits, followed by two-digit bytes each with a trailing space;
     * 20 bytes give rows at 0x00000000 and 0x00000010, and the text begins with a newline.
     */
    private String toHexString2(byte[] bs)
    {
        // 生成一个新的StringBuffer，其字符串为空，并且其初始容量为 16 个字符。
        StringBuffer hexBuilder = new StringBuffer();
        int iAddress = 0;
        
        for (int i = 0; i < bs.length; i++)
        {
            if ((i % 16) == 0)
            {
                String sAddr = Integer.toHexString(iAddress);
                
                if (sAddr.length() < 8)
                {
                    for (int j = sAddr.length(); j < 8; j++)
                    {
                        sAddr = "0" + sAddr;
                    }
                }
                
                sAddr = "0x" + sAddr;
                hexBuilder.append("\n");
                hexBuilder.append(sAddr);
                hexBuilder.append(" : ");
                
                iAddress += 16;
            }
            // 将一个整数转换为十六进制形式的字符串表示形式
            String sHex = Integer.toHexString(bs[i] & 0xFF);
            // Values below 0x10 get a leading zero, so every byte takes two digits.
            if (sHex.length() == 1)
            {
                sHex = "0" + sHex;
            }
            hexBuilder.append(sHex);
            hexBuilder.append(" ");
        }
        return hexBuilder.toString();
    }
}
