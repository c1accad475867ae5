/*
 * Integer constants shared by the DRM agent and the SD key wrapper: encryption levels, certificate
 * types, fixed sizes and negative error codes. Error codes sit in blocks spaced 0x10000 apart, so
 * the block tells the category: decryption, permission, verification, rights object, SD key and
 * encryption-level mismatch. Zero means success, and DRM_SUCCESS, NOENCRYPTED and SOFTCERT all
 * share that value, so context decides which meaning applies.
 */
package com.quatetix.DRMAgent;

public class GlobalNo {
	//成功
	public static final int DRM_SUCCESS              = 0;
	//加密等级
	public static final int NOENCRYPTED              = 0;//不加密
	public static final int AESNORSA                 = 1;//AES加密但不使用非对称
	public static final int AESSOFTRSA               = 2;//AES+软非对称
	public static final int AESSDRSA                 = 3;//AES+硬件非对称
	public static final int SM1                      = 4;
	//证书类型
	public static final int SOFTCERT                 = 0;
	/**
	 * MSDKey uses SOFTCERT to pick the device certificate path and treats any other value,
	 * including SDKEYCERT, as the SD key certificate path.
	 */
	public static final int SDKEYCERT                = 1;
	//常量
	public static final int AES_CTR_IV_LENGTH        = 16;
	/**
	 * 16 bytes is a 128-bit AES key, and the CTR IV above matches the 16-byte AES block size.
	 */
	public static final int AES_KEY_LENGTH           = 16;
	/**
	 * 5*1024 = 5120 bytes.
	 */
	public static final int CERT_FILE_SIZE           = 5*1024;
	public static final int DCF_FILE_HEADER_SIZE     = 1024;
	public static final int SDKEY_PIN_MAX_LENGTH     = 16;
	/**
	 * MSDKey allocates scratch buffers of this many bytes for signature, encryption and decryption
	 * output, then copies only the returned length to the caller.
	 */
	public static final int DRM_MLEN                 = 128;
	//错误编号
	//一般错误
	public static final int DRMAGENT_PARAMETERS_ERROR         = -1;
	public static final int DRMAGENT_FIND_CERT_END_ERROR      = -4;
	public static final int DRMAGENT_BUFFER_NOT_ENOUGH_ERROR  = -5;
	public static final int DRMAGENT_GENERATE_CIPHER_ERROR    = -6;
	//解密错误
	public static final int CO_DCF_INVALID_FORMAT             = -0x00010000 - 1;
    public static final int CO_DCF_INVALID_VERSION            = -0x00010000 - 2;             
    public static final int CO_DCF_INVALID_BOX                = -0x00010000 - 3;           
    public static final int CO_CREATE_CIPHER_FAILED           = -0x00010000 - 4;
    public static final int CO_CREATE_FILE_FAILED             = -0x00010000 - 5;
    public static final int CO_DCF_INVALID_ENCRYPTIONMETHOD   = -0x00010000 - 6;
    public static final int CO_DCF_INVALID_PADDINGSCHEME      = -0x00010000 - 7;
    
	public static final int CO_DCF_HEADER_BUFFER_NOT_ENOUGH   = -0x00010000 - 9;	
	//权限错误	 
	public static final int PERMISSION_NON_ARRIVAL                = -0x00020000 - 1;	//使用时间未到
	public static final int PERMISSION_OUT_OF_DATE                = -0x00020000 - 2;	//使用期限已过
	public static final int PERMISSION_NO_PERMISSION              = -0x00020000 - 3;	//没有使用权限
	public static final int PERMISSION_NOT_VERIFY_USER_PIN        = -0x00020000 - 4;	//必须验证PIN码

	/**
	 * Verification errors occupy the -0x30000 block.
	 */
	public static final int CHECK_GUID_NOT_EQUAL                  = -0x00030000 - 1;	
	public static final int CHECK_DEVICE_CERT_ID_ERROR            = -0x00030000 - 2;	
	public static final int CHECK_RI_CERT_ID_HASH_ERROR           = -0x00030000 - 3;	
	public static final int CHECK_CO_HASH_ERROR                   = -0x00030000 - 4;	
	public static final int CHECK_RI_SIGNATURE_ERROR              = -0x00030000 - 5;	
	public static final int CHECK_RI_CERT_STATUS_ERROR            = -0x00030000 - 6;	
	public static final int CHECK_RI_CERT_VERIFY_ERROR            = -0x00030000 - 7;
	public static final int CHECK_NO_ROOT_CERT_ERROR              = -0x00030000 - 8;	
		
	/**
	 * Rights object errors occupy the -0x40000 block.
	 */
	public static final int RO_INVALID_ENCRYPTED_LEVEL            = -0x00040000 - 1;
    public static final int RO_NO_GUID                            = -0x00040000 - 2;
    public static final int RO_NO_CEK                             = -0x00040000 - 3;             
    public static final int RO_NO_RI_CERT_ID_HASH      		      = -0x00040000 - 4;           
    public static final int RO_NO_DEVICE_CERT_ID                  = -0x00040000 - 5;
    public static final int RO_NO_CO_HASH                         = -0x00040000 - 6;
    public static final int RO_NO_SIGNATURE                       = -0x00040000 - 7;
    public static final int RO_NO_RI_CERT             	         = -0x00040000 - 8;
    public static final int RO_HMAC_ERROR                         = -0x00040000 - 9;	
	public static final int RO_HASH_ERROR                         = -0x00040000 - 10;	
	/**
	 * Has the same value as RO_NO_CEK, -0x40000 - 3, so a caller comparing codes cannot tell the
	 * two apart.
	 */
	public static final int RO_NO_KCEK_ERROR                      = -0x00040000 - 3;	
	public static final int RO_NO_C1_ERROR                        = -0x00040000 - 11;	
	public static final int RO_NO_C2_ERROR                        = -0x00040000 - 12;	
	public static final int RO_GET_KEK_ERROR                      = -0x00040000 - 13;	
	public static final int RO_GET_K_ERROR                        = -0x00040000 - 14;	
	public static final int RO_GET_CEK_ERROR                      = -0x00040000 - 15;	
	//与SD控件有关错误编号
	public static final int SDKEY_NOT_EXIST                       = -0x00050000 - 1;	
	public static final int SDKEY_VERIFY_PIN_ERROR                = -0x00050000 - 2;	
	public static final int SDKEY_LOCKED                          = -0x00050000 - 3;	
	public static final int SDKEY_CHANGE_PIN_ERROR                = -0x00050000 - 4;	
	public static final int SDKEY_DECRYPTED_ERROR                 = -0x00050000 - 5;	
	public static final int SDKEY_PARAMETERS_ERROR                = -0x00050000 - 6;	
	public static final int SDKEY_GET_CERT_ERROR                  = -0x00050000 - 7;	
	public static final int SDKEY_WRITE_CERT_FILE_ERROR           = -0x00050000 - 8;	
	public static final int SDKEY_GET_INFO_FROM_DEVICE_ERROR      = -0x00050000 - 9;	
	public static final int SDKEY_PIN_LENGTH_LARGE                = -0x00050000 - 10;		
	public static final int SDKEY_CERT_ID_BUFFER_SMALL            = -0x00050000 - 11;	
	/**
	 * -0x50000 - 257 = -327937, far below the other SD key codes.
	 */
	public static final int SDKEY_UNKOWN_ERROR                    = -0x00050000 - 257;	
	//加密等级与SD控件不匹配时的错误返回码
	public static final int ENCRYPTED_NO_SDKEY_ERROR              = -0x00060000 - 1;
	public static final int ENCRYPTED_HAVE_SDKEY_ERROR            = -0x00060000 - 2;	
}
