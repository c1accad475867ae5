/*
 * Parses the box-structured header at the start of a content file and decrypts its payload in
 * place, either from a given plaintext offset into a caller buffer or all of it into an output
 * file. A COInfo is made with a file name, or made empty and then given one through SetCOFileName;
 * either way the header bytes are read from file offset 0 into m_bCOHeaderBuffer. parse must run
 * next, because it fills in the encryption method, the payload offset and the initial CTR counter
 * that both decrypt methods rely on. Payload is handled in fixed packages of m_nPackageSize bytes,
 * and the AES counter advances one step per 16-byte block.
 */
package com.quatetix.DRMAgent;

import com.quatetix.AESlib.AESlib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;

public class COInfo
{
	private int      m_nPackageSize = 20480;        // package size before encryption
	private int      m_nContentTypeLength = 0;
	private int      m_nEncryptionMethod = 0;
	private int      m_nPaddingScheme = 0;
	private long     m_nPlaintextLength = 0;
	private int      m_nContentIdLength = 0;
	private int      m_nRightsIssuerUrlLength = 0;
	private int      m_nTextualHeadersLength = 0;
	private long     m_nEncryptedDataLength = 0;
	private long     m_nEncryptedDataOffset = 0;

	private String   m_sContentType;
	private String   m_sContentId;
	private String   m_sRightsissuerUrl;
	private String   m_sTextualHeaders;
	private String   m_sCOFileName;

	/**
	 * Working counter that decryptWholeFile advances; it is reset from m_sCTRINITIV at the start
	 * of each call.
	 */
	private byte[] m_sCTRIV = null;
	/**
	 * Initial CTR counter copied out of the encrypted-data box by parse; it stays unchanged
	 * afterwards.
	 */
	private byte[] m_sCTRINITIV = null;

	private byte[] m_bCOHeaderBuffer = null;

	private AESlib m_AESlib = null;

	/**
	 * Handle opened by the constructor or SetCOFileName and kept open; only decryptWholeFile reads
	 * through it, while decryptContent opens its own.
	 */
	private RandomAccessFile m_sRandomAccessFile = null;

	/**
	 * Sized when the field is initialized, and m_nPackageSize is declared above it, so this is
	 * 20480 bytes; a later change to m_nPackageSize would not resize it. Both decrypt methods use
	 * it as their shared scratch buffer.
	 */
	private byte[] sBuffer = new byte[ m_nPackageSize ];

	public COInfo(String sCOFileName) throws Exception
	{
		m_sCOFileName = new String( sCOFileName );
		m_sCTRIV = new byte[GlobalNo.AES_CTR_IV_LENGTH];
		m_sCTRINITIV = new byte[GlobalNo.AES_CTR_IV_LENGTH];
		m_AESlib = new AESlib();

		// header is read into a 1024-byte buffer
		m_bCOHeaderBuffer = new byte[GlobalNo.DCF_FILE_HEADER_SIZE];

		m_sRandomAccessFile = new RandomAccessFile( m_sCOFileName, "r" );
		m_sRandomAccessFile.seek( 0) ;
		m_sRandomAccessFile.read( m_bCOHeaderBuffer );
	}

	/**
	 * Leaves every field unset except the defaults, so SetCOFileName must be called before parse
	 * or any decrypt.
	 */
	public COInfo() {
		
	}
	protected void SetCOFileName(String sCOFileName) throws Exception {
		m_sCOFileName = new String( sCOFileName );
		m_sCTRIV = new byte[GlobalNo.AES_CTR_IV_LENGTH];
		m_sCTRINITIV = new byte[GlobalNo.AES_CTR_IV_LENGTH];
		m_AESlib = new AESlib();
		
		// header is read into a 1024-byte buffer
		m_bCOHeaderBuffer = new byte[GlobalNo.DCF_FILE_HEADER_SIZE];
		
		m_sRandomAccessFile = new RandomAccessFile( m_sCOFileName, "r" );
		m_sRandomAccessFile.seek( 0) ;
		m_sRandomAccessFile.read( m_bCOHeaderBuffer );
	}
	protected int parse()
	{
		int  nSize;
		int  nType;
		long nSize64;
		boolean b64;
		boolean bForceSize64;
		int  nVersion = 0;
		// Header bytes not yet consumed; each box case subtracts its own size, and the loop ends
		// when this reaches zero.
		int  nByte_available = m_bCOHeaderBuffer.length;
		int  nOffset = 0;

		try {
			while( nByte_available > 0 )
			{
				nSize = 0;
				nType = 0;
				nSize64 = 0;
				b64 = false;
				bForceSize64 = false;

				nSize = DRMUtil.readInt32FromByteArray( m_bCOHeaderBuffer, nOffset );

				nOffset += 4;
				nType = DRMUtil.readInt32FromByteArray( m_bCOHeaderBuffer, nOffset );

				nOffset += 4;
				//
				//  determine header size
				//
				if ( nSize == 0 )
				{
					/* box extends to end of file */
					nSize = nByte_available;
				}
				else if ( nSize == 1 )
				{
					/* this is a 64-bit size box */
					b64 = true;
					// A 64-bit box needs 16 header bytes in all: 4 size, 4 type and 8 extended
					// size.
					if( nByte_available < 16 )
						return GlobalNo.CO_DCF_INVALID_FORMAT;

					nSize64 = DRMUtil.readLongFromByteArray( m_bCOHeaderBuffer, nOffset );
					nOffset += 8;
					if ( nSize64 <= -1 ) {
						bForceSize64 = true;
					}
				}
				//
				//  execute header according to header type
				//
				switch(nType)
				{
					// root header ('ftyp')
					case 1718909296:
					{
						// This box type must use a 32-bit size of at least 8, and its body of
						// nSize - 8 bytes is skipped only after checking it fits in the buffer.
						if( b64 == true) {
							return GlobalNo.CO_DCF_INVALID_FORMAT;
						}
						if( nSize < 8 ) {
							return GlobalNo.CO_DCF_INVALID_FORMAT;
						}
						if( !fitsInHeader( nOffset, nSize - 8 ) ) {
							return GlobalNo.CO_DCF_HEADER_BUFFER_NOT_ENOUGH;
						}
						nByte_available -= nSize;
						nOffset += nSize-8;
					}
					break;

					// Fullbox ('odrm')
					case 1868853869:
					{

						// Skips the 4-byte version/flags word; 12 is 4 size + 4 type + 4 version,
						// and 20 adds the 8-byte extended size.
						nOffset += 4;
						if(b64 == true) {
							nByte_available -= 20;
						}
						else {
							nByte_available -= 12;
						}
					}
					break;

					// 'odhe'
					case 1868851301:
					{
						//content type header
						nVersion = DRMUtil.readInt32FromByteArray( m_bCOHeaderBuffer, nOffset );
						nOffset += 4;
						// The version is the top byte of the version/flags word and only version 0
						// is accepted.
						if( (( nVersion >> 24 ) & 0x000000ff) != 0) {
							return GlobalNo.CO_DCF_INVALID_VERSION;
						}

						m_nContentTypeLength = DRMUtil.readByteFromByteArray( m_bCOHeaderBuffer, nOffset );
						nOffset++;
						if( !fitsInHeader( nOffset, m_nContentTypeLength ) ) {
							return GlobalNo.CO_DCF_HEADER_BUFFER_NOT_ENOUGH;
						}

						m_sContentType = DRMUtil.readStringFromByteArray( m_bCOHeaderBuffer, nOffset, m_nContentTypeLength );
						nOffset += m_nContentTypeLength;
						// 13 bytes are 4 size + 4 type + 4 version + 1 length byte; for example a
						// 10-byte content type consumes 23 bytes.
						nByte_available -= ( 13 + m_nContentTypeLength );
					}
					break;
					// 'odda'
					case 1868850273:
					{

						// Encrypted data header
						nVersion = DRMUtil.readInt32FromByteArray( m_bCOHeaderBuffer, nOffset );
						nOffset += 4;
						if( (( nVersion >> 24) & 0x000000ff) != 0 ) {
							return GlobalNo.CO_DCF_INVALID_VERSION;
						}

						m_nEncryptedDataLength = DRMUtil.readLongFromByteArray( m_bCOHeaderBuffer, nOffset );
						nOffset += 8;

						// The IV is read only when the common-header case has already set an AES
						// method, so that box must come before this one in the file.
						if( m_nEncryptionMethod == GlobalNo.AESSOFTRSA || m_nEncryptionMethod == GlobalNo.AESSDRSA || m_nEncryptionMethod == GlobalNo.AESNORSA ) {
							System.arraycopy(m_bCOHeaderBuffer, nOffset, m_sCTRINITIV, 0, GlobalNo.AES_CTR_IV_LENGTH);
							nOffset +=GlobalNo.AES_CTR_IV_LENGTH;
						}

						// The header buffer was read from file offset 0, so this buffer index is
						// also the file offset where the payload begins.
						m_nEncryptedDataOffset = nOffset ;
						// The encrypted-data box ends header parsing; everything after it is
						// payload.
						nByte_available = 0;
					}
					break;
					// common headers ('ohdr'): encryption method, padding, lengths and strings
					case 1869112434:
					{
						if( b64 == true) {
							return GlobalNo.CO_DCF_INVALID_FORMAT;
						}
						nVersion = DRMUtil.readInt32FromByteArray( m_bCOHeaderBuffer, nOffset );
						nOffset += 4;
						if( (( nVersion >> 24 ) & 0x000000ff) != 0 ) {
							return GlobalNo.CO_DCF_INVALID_VERSION;
						}

						m_nEncryptionMethod = DRMUtil.readByteFromByteArray( m_bCOHeaderBuffer, nOffset );
						nOffset ++;

						m_nPaddingScheme = DRMUtil.readByteFromByteArray( m_bCOHeaderBuffer, nOffset );
						nOffset++;

						m_nPlaintextLength = DRMUtil.readLongFromByteArray( m_bCOHeaderBuffer, nOffset );
						nOffset +=8;

						m_nContentIdLength =  DRMUtil.readShortFromByteArray( m_bCOHeaderBuffer, nOffset );
						nOffset +=2;

						m_nRightsIssuerUrlLength =  DRMUtil.readShortFromByteArray( m_bCOHeaderBuffer, nOffset );
						nOffset +=2;

						m_nTextualHeadersLength =  DRMUtil.readShortFromByteArray( m_bCOHeaderBuffer, nOffset );
						nOffset +=2;

						// The three lengths are checked as one sum against the remaining buffer
						// before any string is read; negative lengths are rejected the same way.
						if( m_nContentIdLength < 0 || m_nRightsIssuerUrlLength < 0 || m_nTextualHeadersLength < 0
								|| !fitsInHeader( nOffset, m_nContentIdLength + m_nRightsIssuerUrlLength + m_nTextualHeadersLength ) ) {
							return GlobalNo.CO_DCF_HEADER_BUFFER_NOT_ENOUGH;
						}

						m_sContentId = DRMUtil.readStringFromByteArray( m_bCOHeaderBuffer, nOffset, m_nContentIdLength );
						nOffset += m_nContentIdLength;
						m_sRightsissuerUrl = DRMUtil.readStringFromByteArray( m_bCOHeaderBuffer, nOffset, m_nRightsIssuerUrlLength );
						nOffset += m_nRightsIssuerUrlLength;

						m_sTextualHeaders = DRMUtil.readStringFromByteArray( m_bCOHeaderBuffer, nOffset, m_nTextualHeadersLength );
						nOffset += m_nTextualHeadersLength;
						// 28 bytes are 8 box header + 4 version + 1 method + 1 padding + 8
						// plaintext length + 3 × 2 length fields.
						nByte_available -= ( 28 + m_nContentIdLength  + m_nRightsIssuerUrlLength + m_nTextualHeadersLength);

					}
					break;
					default:
					return  GlobalNo.CO_DCF_INVALID_BOX;
				}
			}
		}catch (ArrayIndexOutOfBoundsException e) {
			return GlobalNo.CO_DCF_HEADER_BUFFER_NOT_ENOUGH;
		}

		// Valid methods lie in the inclusive range NOENCRYPTED to SM1.
		if(  m_nEncryptionMethod > GlobalNo.SM1 ||  m_nEncryptionMethod < GlobalNo.NOENCRYPTED  ) {
			return GlobalNo.CO_DCF_INVALID_ENCRYPTIONMETHOD;
		}

		// SM1 requires padding scheme 1, and every other method requires padding scheme 0.
		if( ( m_nEncryptionMethod != GlobalNo.SM1 &&  m_nPaddingScheme != 0 ) || ( m_nEncryptionMethod == GlobalNo.SM1 &&  m_nPaddingScheme != 1) ){
			return 	GlobalNo.CO_DCF_INVALID_PADDINGSCHEME;
		}
		return 0;
	}

	/**
	 * decrypt content starting at a plaintext offset
	 * @throws Exception
	 * @param nEncryptionMethod  - encryption method read from the header
	 * @param sKey               - key used to decrypt
	 * @param sPlaint            - output buffer
	 * @param nBufferSize        - maximum number of bytes to copy into the output buffer
	 * @param nOffset            - plaintext offset
	 * @return number of bytes copied, or an error code
	 */
	protected int decryptContent( int nEncryptionMethod, byte[] sKey, byte[] sPlaint, int nBufferSize, int nOffset) throws Exception
	{
		int    ret = 0;
		int    i=0;
		int    base = 0;
		int    len = 0;
		int    cpy = 0;
		int    min = 0;
        byte[] sIV = new byte[GlobalNo.AES_CTR_IV_LENGTH];


		// A fresh handle per call, so this method does not move the file position that
		// decryptWholeFile uses.
		RandomAccessFile sRandomAccessFile = new RandomAccessFile( m_sCOFileName , "r" );
		sRandomAccessFile.seek( m_nEncryptedDataOffset );

		switch( nEncryptionMethod )
		{
			case GlobalNo.NOENCRYPTED:
			{
				// plaintext: start at the package holding nOffset
				sRandomAccessFile.seek(  m_nEncryptedDataOffset + nOffset - nOffset % m_nPackageSize );
				i = 0;
				// Index of the first wanted byte within its package. For example, with nOffset
				// 50000 the seek goes to payload + 40960 and base is 9040.
				base = nOffset % m_nPackageSize;

				while( true )
				{
					len = sRandomAccessFile.read( sBuffer );
					if( len == -1 ) {
						break;
					}
					if( len < m_nPackageSize) {
						min = len;
					}
					else {
						min = m_nPackageSize;
					}
					// Only the first package is entered part way in, at base; later packages are
					// copied from their start.
					if( i == 0 )
					{
						i++;
						for( int j = 0; j < min - base && cpy < nBufferSize; j++ )
						{
							sPlaint[cpy++] = sBuffer[base + j];
						}
					}
					else
					{
						for( int j = 0; j < min && cpy < nBufferSize; j++ )
						{
							sPlaint[cpy++] = sBuffer[j];
						}
					}
					// Stops when the caller's buffer is full or a short read shows this was the
					// last package.
					if( cpy >= nBufferSize || len < m_nPackageSize ) {
						break;
					}
				}
			}
			break;
			case GlobalNo.AESNORSA:
			case GlobalNo.AESSOFTRSA:
			case GlobalNo.AESSDRSA:
			{
                // Counter steps count 16-byte blocks: one 20480-byte package is 1280 blocks, so
                // for nOffset 50000 the counter starts at the initial IV plus 2 × 1280 = 2560.
                System.arraycopy( m_sCTRINITIV, 0, sIV, 0, GlobalNo.AES_CTR_IV_LENGTH );
                // advance the counter to the package holding nOffset
                increaseIV( sIV, (nOffset / m_nPackageSize)*(m_nPackageSize/16) );
				sRandomAccessFile.seek(  m_nEncryptedDataOffset + nOffset - nOffset % m_nPackageSize );
				i = 0 ;
				base = nOffset % m_nPackageSize;
				AESlib aes = new AESlib();

				if( aes == null )
					return GlobalNo.CO_CREATE_CIPHER_FAILED;

				while( true )
				{
					len = sRandomAccessFile.read( sBuffer );
					if( len == -1 ) {
						break;
					}
					if( len < m_nPackageSize)
						min = len;
					else
						min = m_nPackageSize;

					// sBuffer is decrypted in place; a nonzero result from the native call is
					// passed back as the return value.
					ret = aes.AesDec( sIV, sKey , sBuffer );
					if( ret != 0 ) {
						sRandomAccessFile.close();
						return ret ;
					}

					if( i == 0 )
					{
						i++;
						for( int j = 0; j < min - base && cpy < nBufferSize; j++ )
						{
							sPlaint[cpy++] = sBuffer[base + j];
						}
					}
					else
					{
						for( int j = 0; j < min && cpy < nBufferSize; j++ )
						{
							sPlaint[cpy++] = sBuffer[j];
						}
					}
					if( cpy >= nBufferSize || len < m_nPackageSize ) {
						break;
					}
					// Moves the counter on by one package's 1280 blocks, in step with the next
					// read.
					increaseIV( sIV, m_nPackageSize / 16 );
				}
				break;
			}
			// SM1 copies nothing here, so the call returns 0.
			case GlobalNo.SM1:
				break;
			default:
			sRandomAccessFile.close();
			return GlobalNo.CO_DCF_INVALID_ENCRYPTIONMETHOD;
		}
		sRandomAccessFile.close();
		// Returns the number of bytes copied, which is at most nBufferSize.
		return cpy ;
	}

	protected int decryptWholeFile( final int nEncryptionMethod, final byte[] sKey, String sOutputFileName ) throws Exception
	{
		if( sKey == null || sOutputFileName == null )
			return GlobalNo.DRMAGENT_PARAMETERS_ERROR;

		// SM1 passes this range check but reaches the default case below and returns the
		// invalid-method code.
		if(  nEncryptionMethod < GlobalNo.NOENCRYPTED || nEncryptionMethod > GlobalNo.SM1  ) {
			return GlobalNo.CO_DCF_INVALID_ENCRYPTIONMETHOD;
		}

		int    ret = 0;
		int    len = 0;
		File  fo  =  new  File(sOutputFileName);
		if((!fo.exists()  &&  !fo.createNewFile())) {
			return GlobalNo.CO_CREATE_FILE_FAILED;
		}
		// The output stream is opened after any missing file has been created, and the file is
		// written from its start.
		OutputStream sOutputFileStream = new FileOutputStream( sOutputFileName );

		// Uses the long-lived handle, so its position is moved to the payload start on every call.
		m_sRandomAccessFile.seek( m_nEncryptedDataOffset );

		switch( nEncryptionMethod )
		{
			case GlobalNo.NOENCRYPTED:
			{
				while( true )
				{
					len = m_sRandomAccessFile.read( sBuffer );
					if( len == -1 ) {
						break;
					}
					sOutputFileStream.write( sBuffer, 0 , len );
				}
			}
			break;
			case GlobalNo.AESNORSA:
			case GlobalNo.AESSOFTRSA:
			case GlobalNo.AESSDRSA:
			{
				// Restarts the counter from the initial IV, so repeated calls decrypt the same
				// data the same way.
				System.arraycopy( m_sCTRINITIV, 0, m_sCTRIV, 0, GlobalNo.AES_CTR_IV_LENGTH );

				while( true )
				{
					len = m_sRandomAccessFile.read( sBuffer );
					if( len == -1 ) {
						break;
					}
					ret = m_AESlib.AesDec( m_sCTRIV, sKey , sBuffer );
					if( ret != 0 ) {
                        sOutputFileStream.close();
						return ret ;
                    }
					// Only the len bytes actually read are written, even though the whole buffer
					// was passed to the decrypt call.
					sOutputFileStream.write( sBuffer, 0 , len);

					increaseIV( m_sCTRIV, m_nPackageSize / 16 );
				}
			}
			break;
			default:
			sOutputFileStream.close();
			return GlobalNo.CO_DCF_INVALID_ENCRYPTIONMETHOD;
		}
		sOutputFileStream.close();
		// ret is 0 here, since any nonzero decrypt result has already returned.
		return ret ;
	}

	/**
	 * Compares nLength with the room left rather than adding it to nOffset, so large values cannot
	 * overflow. For example, offset 1000 with length 30 in a 1024-byte buffer fails because 30 >
	 * 24.
	 */
	private boolean fitsInHeader( int nOffset, int nLength )
	{
		return nOffset >= 0 && nLength >= 0 && nLength <= m_bCOHeaderBuffer.length - nOffset;
	}

	/**
	 * Adds num to the 16 bytes read as a signed big-endian number and writes the sum back
	 * right-aligned, modulo 2^128 with the sign filling the leading bytes, as the CTR counter
	 * counts. For example, ...00 FF plus 1 gives ...01 00.
	 */
	private void increaseIV( byte[] sIV, final int num)
	{
		BigInteger big = new BigInteger(sIV);
		String n = Integer.toString(num);
		big = big.add(new BigInteger(n, 10));
		byte[] b = big.toByteArray();

		// toByteArray can give 17 bytes when a sign byte is added, or fewer than 16; only the low
		// 16 are kept, aligned to the right end.
		int i =15;
		for(int j=b.length-1;j>=0&&i>=0;j--)
		{
			sIV[i] = b[j] ;
			i--;
		}
		for(;i>=0;i--)
        	sIV[i] = (byte)(big.signum()<0 ? 0xFF : 0);
	}

	protected String getContentID()
	{
		return m_sContentId;
	}

	protected String getCOFileName()
	{
		return m_sCOFileName;
	}
	public int getEncryptionMethod()
	{
		return m_nEncryptionMethod;
	}

	/**
	 * Returns the same content id string as getContentID.
	 */
	public String getGuid()
	{
		return m_sContentId;
	}

	public long getPlaintextLength()
	{
		return m_nPlaintextLength;
	}

}
