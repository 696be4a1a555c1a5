package org.pritador.puck;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
A Payload is a data file that resides on the inside of a Puck Tag.
The contents of the payload may be in a proprietary or standardized
file format.
*/
public class Payload {
	static Logger _log4j = Logger.getLogger(Payload.class);

/** 
Tag name that marks a payload in the Puck.
*/
    public static final String PAYLOAD_TAG = "puck_payload";
    
    public static final String TYPE_ATTRIBUTE   	 = "type=";
	public static final String NAME_ATTRIBUTE 		 = "name=";
	public static final String SIZE_ATTRIBUTE 		 = "size=";
	public static final String CHECKSUM_ATTRIBUTE 	 = "md5=";
	public static final String NEXT_TAG_ADDR_ATTRIBUTE = "next_addr=";

	/** Payload type for PRITADOR SIAM. */
    public static final String PRITADOR_SIAM 			 = "PRITADOR-SIAM";

	/** Payload type for SWE SensorML. */
	public static final String SWE_SENSORML			 = "SWE-SensorML";

	/** Payload type for IEEE 1451 xml TEDS. */
	public static final String IEEE1451_XML_TEDS     = "IEEE-1451-xml-TEDS";
	
	/** Payload type for IEEE 1451 binary TEDS. */
	public static final String IEEE1451_BINARY_TEDS  = "IEEE-1451-binary-TEDS";


	/** -1 means no payloads left. */
	public static final int NO_MORE_PAYLOADS = -1;

    /** Get another Tag from the stream.  If the stream contains no
        more Tags (i.e., end of stream), return null.
    */
    public static Descriptor getNextDescriptor(InputStream input) throws Exception {
		final String METHOD_NAME = "getNextDescriptor()";
		_log4j.debug(METHOD_NAME);

		// Move input stream to the beginning of the next
		// "<puck_payload...>" start tag, and then extract the tag.

		//Read from input until a start tag is found, or until end of stream.
		String startTagString = "<" + Payload.PAYLOAD_TAG;
		byte[] target = startTagString.getBytes();

		//tag must be terminated by ">\n".
		final int LOOKING_FOR_TAG = 0;
		final int IN_TAG = 1;
		final int MAX_TAG_BYTES = 256;
		int nSearchBytes = 0;	//number of target bytes matched so far
		int state = LOOKING_FOR_TAG;
		byte[] tagBuf = new byte[MAX_TAG_BYTES];
		int nTagBytes = 0;
		int ibyte=0; byte currentByte=0;
		while((ibyte=input.read()) != -1) {
		    // The mask keeps the value in 0..255 before narrowing, since -1 was already taken as
		    // end of stream.
		    currentByte = (byte) (0xff & ibyte);	//low 8 bits of the value read
			if(state == IN_TAG) {
			    // The check comes before the store, so 256 bytes after the start tag are accepted
			    // and the 257th throws. The limit counts the terminator too.
			    if(nTagBytes >= MAX_TAG_BYTES) {
					//Tag too long.  Throw exception
					String tag = startTagString + new String(tagBuf, 0, nTagBytes);
					_log4j.error("Tag too long: " + tag);
					throw new Exception("Too many bytes (" + nTagBytes 
										+ ") in tag (max=" + MAX_TAG_BYTES + ")");
			    }
			    //keep track of each byte in the tag by saving in tagBuf array
				tagBuf[nTagBytes++] = currentByte;
			}

			//look for the target
			if(currentByte == target[nSearchBytes]) {
				nSearchBytes++;
			}
			else {
				// A mismatch drops any partial match. Only the current byte is retried, as the
				// first byte of the target.
				nSearchBytes = 0;
				//handle simple case, overlapping target strings
				if(currentByte == target[0]) {
				    //this byte is equal to the first byte of the target.
				    //Re-start the search from here.
				    nSearchBytes++;
				}
			}

			if(nSearchBytes == target.length) {
				_log4j.debug(METHOD_NAME + " - found target " + new String(target));
				if(state == LOOKING_FOR_TAG) {
				    state = IN_TAG;
				    nTagBytes = 0;	//set up to start saving bytes
				    // Once the start tag is found, the search switches to the terminator. The
				    // saved tag then runs from just after "<puck_payload" up to and including
				    // ">\n".
				    target = ">\n".getBytes();		//state is IN_TAG now.  Search for
				    nSearchBytes = 0;	//end of tag.
				    continue;
				    
				}
				else if(state == IN_TAG) {
				    String tag = startTagString + new String(tagBuf, 0, nTagBytes);
				    _log4j.debug("complete tag:\n" +  tag);
					// The stream has just consumed the terminating "\n", so this offset is the
					// first byte of the payload data.
					int payloadAddress = input.getPuckOffset();
				    return new Descriptor(tag, payloadAddress);
				}
			}
		}
		//If we've ended up here without returning, we couldn't find another Tag.
		return null;
    }

    /** Extract the first payload of the specified type. If there
        is no payload of this type, an exception is thrown.  If
        the output file already exists, it will be overwritten.
    	@param type Type of payload to extract.
        @param puck The Puck whose DataSheet contains the Payload.
    */
    public static void extract(Puck puck, String type) throws Exception{
		extract(puck, type, null);
    }
    
    /** Extract the first payload of the specified type.  This 
    	method can be used to extract (i.e. serialize) different
        kinds of payloads into separate files.
    @param type Type of payload to extract.
    @param puck The Puck whose DataSheet contains the Payload
    @param outputName	If not null or empty, the extracted payload
    	will be written to a file with this name.  Otherwise, the
    	payload's "name" attribute will be used as the output filename.
    @return The Descriptor of the payload that matched the
    	specified type.
    */
    public static Descriptor extract(Puck puck, String type,
    		String outputName) throws Exception{
		//move to the first payload in DataSheet
		InputStream input = new InputStream(puck);
		
		Descriptor dr;
		boolean foundType = false;
		//Look for a Descriptor with a matching type.  If one is found,
		//it will be assigned to dr.  Otherwise, dr will be null.
		for(dr=getNextDescriptor(input); dr != null; dr=getNextDescriptor(input)) {
			_log4j.debug(dr);
			if(dr.getType().equals(type)){
				foundType = true;
				break;
			}
		}
		
		if(!foundType) {
		    throw new Exception("Couldn't find " + type + " payload");
		}
	
		String fileName = null;
		if(outputName != null && outputName.length() !=0 ) {
			fileName = outputName;
		}else{
			fileName = dr.getName();
			// Only the name taken from the tag is checked. An explicit outputName is used as
			// given.
			if(!isInsideWorkingDir(fileName)) {
				throw new Exception("Payload name \"" + fileName
									+ "\" is outside the working directory");
			}
		}
		
		// FileOutputStream truncates an existing file of the same name.
		FileOutputStream output = new FileOutputStream(new File(fileName));
		
		//copy the payload from the Puck to a file
		_log4j.debug( "Writing file \"" + fileName + "\"...");
			
		// Exactly _size bytes are copied, starting right after the tag. The stream is left at the
		// end of this payload.
		for(int i=0; i < dr._size; i++) {
			int ic = input.read();
			if(ic == -1){
				output.close();
				throw new Exception( "Premature end of payload section, "
									 	+ "after " + i + " bytes");
			}
			output.write(ic);

		}

		output.close();
		_log4j.debug( "done.");

		return dr;
	}

    /** Return true if the named file resolves to a location inside
        the current working directory.
    */
    private static boolean isInsideWorkingDir(String fileName) throws IOException {
		File baseDir = new File(".").getCanonicalFile();
		String basePath = baseDir.getPath();
		// The trailing separator stops a sibling like "/data/workx" from matching base
		// "/data/work". A name that resolves to the base directory itself has no trailing
		// separator and is rejected.
		if(!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		String targetPath = new File(fileName).getCanonicalFile().getPath();
		return targetPath.startsWith(basePath);
    }

    /** Convenience method for dumping byte data to a PrintStream.
        Reads until end of stream is encountered; maxBytes is not used.
    */
    public static void dump(InputStream input, PrintStream output,
							long maxBytes)throws IOException
    {
		int ic;
		byte b;
		// This reads to the end of the payload section, printing each byte as a char.
		while((ic=input.read()) != -1) {
			b = (byte)ic;
			output.print((char)b);
		}
    }

    static byte[] getMd5ChecksumBytes(String md5String)throws Exception{
		final String METHOD_NAME = "getMd5ChecksumBytes()";
		_log4j.debug( METHOD_NAME + " - md5String: " + md5String);
		byte buf[] = null;

		// MD5 is 16 bytes, written as 32 hex characters.
		final int MD5_SIZE = 128/8;

		//MD5 checksum is always 16 bytes (128 bits)
		if(md5String.length() != (MD5_SIZE*2))
		    throw new Exception("Invalid length for MD5 representation");

		//translate the checksum string into bytes
		buf = new byte[MD5_SIZE];
		String valueStr;
		for(int i=0; i < MD5_SIZE; i++) {
		    valueStr  = md5String.substring(i*2, i*2+2);
		    int value;
		    value = Integer.parseInt(valueStr,16);

			// Each pair of hex characters becomes one byte. For example, "ff" parses to 255 and is
			// stored as byte -1.
			buf[i] = (byte)(0xff & value);
		}

		return buf;
    }

    /**
		This is the "object-oriented" view of what a payload is.  It serves
		as an abstraction to the underlying tag data in the DataSheet.
    */
    public static class Descriptor {
    
		protected String _tag;
		protected String _type;
		protected String _name;
		protected int _payloadAddress;
		protected int _size;
		protected String _md5Checksum;
		protected int _nextTagAddress;
	
		//construct from tag.  Find and remove prefix, then tokenize.
		public Descriptor(String tag, int payloadAddress)throws Exception {
		 	_tag = new String(tag);
		 	_payloadAddress = payloadAddress;
	
	        int index = tag.indexOf(Payload.PAYLOAD_TAG);
			// Everything after the tag name is treated as attributes, including the trailing
			// ">\n". A ">" stays attached to the last token because the tokenizer splits only on
			// whitespace.
			String attributes = tag.substring(index + Payload.PAYLOAD_TAG.length());
	        
			StringTokenizer tokenizer = new StringTokenizer(attributes);
	    	
			boolean gotType = false;
			boolean gotName = false;
			boolean gotSize = false;
			boolean gotMD5 = false;	
			boolean gotNextAddr = false;
		    
			//parse the attributes of the Descriptor from the tag
		    while(tokenizer.hasMoreTokens()){
			   	// If an attribute appears twice, the later value overwrites the earlier one.
			   	String token = tokenizer.nextToken().trim();
			   	if (token.startsWith(Payload.TYPE_ATTRIBUTE)) {
					_type = token.substring(Payload.TYPE_ATTRIBUTE.length());
					gotType = true;
				}else if(token.startsWith(Payload.NAME_ATTRIBUTE)) {
					_name = token.substring(Payload.NAME_ATTRIBUTE.length());
					gotName = true;
				}else if(token.startsWith(Payload.SIZE_ATTRIBUTE)) {
					try{
						_size = Integer.parseInt(token.substring(Payload.SIZE_ATTRIBUTE.length()));
						gotSize = true;
					}catch(NumberFormatException e){
						throw new Exception("Invalid payload size: " + token);
					}
				}else if(token.startsWith(Payload.CHECKSUM_ATTRIBUTE)) {
					_md5Checksum = token.substring(Payload.CHECKSUM_ATTRIBUTE.length());
					gotMD5 = true;
				}else if(token.startsWith(Payload.NEXT_TAG_ADDR_ATTRIBUTE)) {
					// A non-numeric next_addr value propagates as NumberFormatException rather
					// than being wrapped.
					_nextTagAddress = Integer.parseInt(token.substring(Payload.NEXT_TAG_ADDR_ATTRIBUTE.length()));
					gotNextAddr = true;
				}else{
					//skip unknown attributes...
				}
		    }
	
			boolean error = false;
			StringBuffer errorMsg = new StringBuffer("Missing tag attributes: ");
	
			if(! gotType) { 
				errorMsg.append("type ");
				error = true;
				}
			if(! gotName) { 
				errorMsg.append("name ");
				error = true;
				}
			if(! gotSize) { 
				errorMsg.append("size ");
				error = true;
				}
			if(! gotMD5) { 
				errorMsg.append("MD5 ");
				error = true;
				}
			if(! gotNextAddr){
				errorMsg.append("nextAddress");
				error = true;
			}
			
			
			// All five attributes are required. The message lists every missing one, not just the
			// first.
			if(error) throw new Exception(new String(errorMsg));
				 		
	     }
    
		public String getName() {
			return _name;
		}
		public int getSize() {
			return _size;
		}
		public String getType() {
			return _type;
		}
		public byte[] getMd5Checksum()throws Exception {
	//TODO: optimize by storing the bytes instead of MD5 string...?
			return getMd5ChecksumBytes(_md5Checksum);
		}
	
		public int getPayloadAddress() {
			return _payloadAddress;
		}
	    
	    public int getNextTagAddress(){
			return _nextTagAddress;
	    }
	    
        
        public String toString() {
            return _tag;
        }
    
    }  //end of class Payload.Descriptor

    //Nested class InputStream is an InputStream for reading payloads from
    //a Puck.

    /**
    	InputStream for payload data, 
		<UL>
		<LI>moves to the byte offset in the Puck at the end of the DataSheet 
    	<LI>knows how big the payload is, so it can reliably detect when the Payload ends
		</UL>
    */
    public static class InputStream extends java.io.InputStream{
		/**
		 * Payload bytes handed on by this InputStream.
		 */
		int payloadBytesRead=0;
		int payloadCapacity=0;
		protected Puck _puck;
		byte[] _buf = new byte[10240];
		int _currentByte=0;
		int _bytesInBuf=0;
		boolean _finished = false;
		int dataSheetSize = 0;
		
		/** 
			Constructor.
		*/
		public InputStream(Puck puck)throws Exception{
			_puck = puck;

			dataSheetSize = puck.readDatasheet().size();
			// The payload section is whatever follows the DataSheet. For example, puck size 4096
			// and DataSheet 96 give a capacity of 4000.
			payloadCapacity = puck.size()-dataSheetSize;

			_puck.skipDatasheet();
		}//end of 1-arg constructor
	    
		/**
			Read another byte of data.
		*/
		  public int read() throws IOException {
			if((_currentByte == _bytesInBuf) || _finished) {
				if(_finished) {
					return -1;
				}
				try {
					//don't try to read too much (avoid going past end of payloadEntries)
						int readRequest = Math.min(_buf.length, payloadCapacity-payloadBytesRead);
						_bytesInBuf = _puck.read(_buf, 0, readRequest);
				}
				catch(Exception e) {
					throw new IOException(e.getMessage());
				}

				_currentByte = 0;
			}
			// This counts bytes handed to the caller, not bytes fetched into _buf.
			payloadBytesRead++;

			//_finished if we reached the end of the payload section
			if(payloadBytesRead >= payloadCapacity) {
				_finished = true;
			}
			
			//convert byte from possibly negative signed, to "unsigned" int
			int outByte = 0xff & _buf[_currentByte++];
			return outByte;
		}//end of read()

		/** 
			Move past specified number of bytes of Payload data.  
			<p>
			@param skipBytes The number of bytes to move.
			@return The number of bytes skipped, or -1 if the skip was
			done within the current buffer or the Puck offset couldn't be set.
		*/
		public int skip (int skipBytes) throws Exception{
			if(skipBytes < 0) throw new Exception("error: skipBytes < 0");
			// The skip is clamped so the count never passes payloadCapacity.
			if(payloadBytesRead + skipBytes > payloadCapacity)
					skipBytes = payloadCapacity - payloadBytesRead;

			int bytesRemaining = _bytesInBuf - _currentByte;
			if(skipBytes <= bytesRemaining) {
				payloadBytesRead += skipBytes;
				_currentByte += skipBytes;
				//_finished if we reached the end of the payload entries
				if(payloadBytesRead >= payloadCapacity) {
					_finished = true;
				}
				// This returns -1 even though the skip succeeded inside the buffer.
				return -1;
			}
			
			payloadBytesRead += skipBytes;
			if(payloadBytesRead >= payloadCapacity) {
				_finished = true;
			}
			//offset in the Puck just past the skipped bytes
			int newOffset = dataSheetSize + payloadBytesRead;
			
			//lose remainder of current buffer contents, update pointer into puck
			_puck._input.skip(_puck._input.available());

        	if(_puck._input.available() > 0) {
				throw new Exception("payload.skip() couldn't flush input buffer");
			}
			try {
				_puck.setOffset(newOffset);
				// Marking the buffer empty forces the next read() to fetch from the new Puck
				// offset.
				_currentByte = _bytesInBuf;
				return skipBytes;
			} catch(Exception e) {
				_log4j.error(e);
				return -1;
			}
	    }

	
		/**
			So the caller can know when end of payload entries is reached.
		*/
		public int getBytesRead() {
			return payloadBytesRead;
		}
	
		/**
			Get position of current byte in Puck.
			@return The location of the current byte.
		*/
		public int getPuckOffset(){
			// This is the Puck's DataSheet size as reported now, not the dataSheetSize field saved
			// at construction.
			return  (payloadBytesRead + _puck.dataSheetSize());
		}

	}//end of class Payload.Inputstream
}
