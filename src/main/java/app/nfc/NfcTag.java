/*
 * Wraps one card found through javax.smartcardio and keeps what is known about it: the ATR, the
 * protocol and the UID read when the object is built, and then the memory layout and raw commands
 * that loadTechInfo copies from NfcTechLookup. Call loadTechInfo after construction and before any
 * read or write, because block size, address bounds and reserved blocks all come from it.
 * readAsync fills memoryBlocks, and getProtectionStatus and getUserMemoryBlocks read that list.
 * The write, erase and password workers go through writeData, writeBlocks and writeBlock, which
 * authenticate MIFARE Classic blocks first. Every worker reports to a TagListener on the JavaFX
 * thread.
 */
package app.nfc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.stream.IntStream;

import javafx.application.Platform;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.swing.SwingWorker;

import util.ByteUtils;
import util.ErrorLog;
import nfc.tech.MifareClassic1kTech;
import nfc.tech.MifareUltralightEV1v128;
import nfc.tech.MifareUltralightEV1v48;
import nfc.tech.NTAG210;
import nfc.tech.NTAG215;
import nfc.tech.NTAG216;
import nfc.tech.Ntag212Tech;
import nfc.tech.Ntag213Tech;
import nfc.tech.Ntag213TtTech;
import nfc.tech.NfcTechLookup;

public class NfcTag {
	
	/**
	 * Set from the response data of the UID command in readCardId; it stays null when that command
	 * fails, and then the recover status remains RECOVER_ERROR.
	 */
	private byte[] uid;
	private byte[] atr;
	private String protocol = null;
	
	/**
	 * Until loadTechInfo runs, this default is in none of the static tech lists, so every
	 * is...Capable check is false and checkCapacity returns INCOMPATIBLE_TECH.
	 */
	private String tech = "kTechUnknown";
	private String techType = "";
    private String techName = "Unknown";
	
    private String memorySize = null;
    /**
     * Block addresses are held as signed bytes and always turned unsigned before arithmetic, so
     * 0x80 and above count as 128 to 255, not as negative values.
     */
    private byte firstUserBlock = (byte)0x00;
    private byte lastUserBlock = (byte)0x00;
    
    private int blockSize = 4;
    /**
     * 0xFF here means readAsync will try addresses 0 to 255 unless loadTechInfo supplies a smaller
     * last address.
     */
    private byte lastAddress = (byte)0xFF;
    /**
     * -1 marks that the tech lookup gave no total length.
     */
    private int totalMemoryLength = -1;
    private int ndefOffset = 18;
    private byte[] ndefPrefixBytes;
    /**
     * Addresses that are never user memory; getUserMemoryBlocks leaves them out and
     * writeNdefClassic steps over them when it places data.
     */
    private int[] reservedBlocks;
    
    private boolean busy = false;
    
    //How terminal/card communicate: 
    //NOT_SET, WITHOUT_DATA_EXCHANGE_COMMAND(use Transceive), WITH_DATA_EXCHANGE_COMMAND(use InCommunicateThru).
    private ExchangeMode exchangeMode = ExchangeMode.NOT_SET;
    
    //Raw commands
    private byte[] rawAuthCmd;
    /**
     * The password worker needs this and the next three commands to be six bytes each: a first
     * byte of 0xA2, then a block address, then the four bytes to write there.
     */
    private byte[] authConfigSetCmd;
    private byte[] authConfigUnsetCmd;
    private byte[] authPassSetCmd;
    private byte[] authPassUnsetCmd;
    
    /**
     * Basic channel of the card; every transmit goes through it, and each method that uses it
     * returns a failure value when it is null.
     */
    private CardChannel channel;
    private RecoverStatus recoverStatus;
    private Card card;
    /**
     * Index in this list equals block address, because readAsync starts at address 0 and adds one
     * entry per block; the page lookups in getProtectionStatus rely on this.
     */
    private ArrayList<byte[]> memoryBlocks = new ArrayList<byte[]>(); // read memory blocks
    
    //MifareClassic Extra
    private byte[] cachedKey = null;
    
    //Async worker
    private SwingWorker readWorker;
    /**
     * One worker field per kind of job, so that a new request can cancel a job of the same kind
     * that has not started yet.
     */
    private SwingWorker writeWorker;
    private SwingWorker eraseWorker;
    private SwingWorker passwordWorker;
    
    //Supported techs
    public static ArrayList<String> supportedTechs = new ArrayList<String>();
    /**
     * Capability lists are matched against the tech string with contains, so a tech reported under
     * any other spelling counts as not capable.
     */
    public static ArrayList<String> passwordTechs;
    public static ArrayList<String> protectionTechs;
    public static ArrayList<String> ultralightTechs;
    public static ArrayList<String> iCodeTechs;
    public static ArrayList<String> extendedCmdTechs;
    static { 
    	// Membership here is the first test in checkCapacity; a tech missing from this list gets
    	// INCOMPATIBLE_TECH whatever its size.
    	supportedTechs.add("kTechMifareUltralight"); 
    	supportedTechs.add("kTechMifareUltralightC"); 
    	
    	supportedTechs.add("kTechNTAG203"); 
    	supportedTechs.add("kTechNTAG210");
    	supportedTechs.add("kTechNTAG210u");
    	supportedTechs.add("kTechNTAG212"); 
	    supportedTechs.add("kTechNTAG213"); 
	    supportedTechs.add("kTechNTAG213TT");
	    supportedTechs.add("kTechNTAG215"); 
    	supportedTechs.add("kTechNTAG216");
	   
    	supportedTechs.add("kTechMifareClassic1k");
    	supportedTechs.add("kTechMifareClassic4k");
	    
    	supportedTechs.add("kTechMifareUltralightEV1v48"); 
    	supportedTechs.add("kTechMifareUltralightEV1v128"); 
    	
    	supportedTechs.add("kTechICodeSLI"); 
    	supportedTechs.add("kTechICodeSLIX"); 
    	supportedTechs.add("kTechICodeSLIX2"); 
    	supportedTechs.add("kTechICodeDNA"); 
    	supportedTechs.add("kTechST25TV");
    	
    //Password capable
    	passwordTechs = new ArrayList<String>();
    	// isPasswordCapable reads this list.
    	passwordTechs.add("kTechMifareUltralight"); 
    	passwordTechs.add("kTechMifareUltralightC"); 
    	
    	passwordTechs.add("kTechNTAG203"); 
    	passwordTechs.add("kTechNTAG210");
    	passwordTechs.add("kTechNTAG210u");
    	passwordTechs.add("kTechNTAG212"); 
    	passwordTechs.add("kTechNTAG213"); 
    	passwordTechs.add("kTechNTAG213TT");
    	passwordTechs.add("kTechNTAG215"); 
    	passwordTechs.add("kTechNTAG216");
    	
    	passwordTechs.add("kTechMifareUltralightEV1v48");
       	passwordTechs.add("kTechMifareUltralightEV1v128");
       	
       	passwordTechs.add("kTechICodeSLI"); 
    	passwordTechs.add("kTechICodeSLIX"); 
    	passwordTechs.add("kTechICodeSLIX2");
    	passwordTechs.add("kTechICodeDNA"); 
    	passwordTechs.add("kTechST25TV"); 
    	
    //Protection capable
    	protectionTechs = new ArrayList<String>();
    	// Holds the same eight techs that getProtectionStatus has a configuration page index for;
    	// a tech added here without a branch there would always report UNKNOWN.
    	protectionTechs.add("kTechNTAG210");
	    protectionTechs.add("kTechNTAG212");
	    protectionTechs.add("kTechNTAG213"); 
	    protectionTechs.add("kTechNTAG213TT"); 
    	protectionTechs.add("kTechNTAG215"); 
    	protectionTechs.add("kTechNTAG216");
    	
    	protectionTechs.add("kTechMifareUltralightEV1v48");
       	protectionTechs.add("kTechMifareUltralightEV1v128");
       	
       	
    //Ultralight/MifareUL compatible
    	ultralightTechs = new ArrayList<String>();
    	// isUltralightTech reads this list.
    	ultralightTechs.add("kTechMifareUltralight"); 
    	ultralightTechs.add("kTechMifareUltralightC"); 
    	
    	ultralightTechs.add("kTechNTAG203");
    	ultralightTechs.add("kTechNTAG210");
    	ultralightTechs.add("kTechNTAG210u");
    	ultralightTechs.add("kTechNTAG212");
    	ultralightTechs.add("kTechNTAG213"); 
       	ultralightTechs.add("kTechNTAG213TT"); 
       	ultralightTechs.add("kTechNTAG215");
       	ultralightTechs.add("kTechNTAG216");
       	
       	ultralightTechs.add("kTechMifareUltralightEV1v48");
       	ultralightTechs.add("kTechMifareUltralightEV1v128");
       	 
       	ultralightTechs.add("kTechICodeSLI"); 
    	ultralightTechs.add("kTechICodeSLIX"); 
    	ultralightTechs.add("kTechICodeSLIX2");
    	ultralightTechs.add("kTechICodeDNA"); 
    	ultralightTechs.add("kTechST25TV");
    	
    //ICode Techs
    	iCodeTechs = new ArrayList<String>(); 
    	// Techs in this list pass checkCapacity even when their first user block is 0.
    	iCodeTechs.add("kTechICodeSLI"); 
    	iCodeTechs.add("kTechICodeSLIX"); 
    	iCodeTechs.add("kTechICodeSLIX2"); 
    	iCodeTechs.add("kTechICodeDNA");
    	iCodeTechs.add("kTechST25TV"); 
    	
    //Extended command
    	extendedCmdTechs = new ArrayList<String>(); 
    	// For these techs, readBlock and writeBlock build the extended read and write commands
    	// instead of the standard ones.
    	extendedCmdTechs.add("kTechICodeSLI"); 
    	extendedCmdTechs.add("kTechICodeSLIX"); 
    	extendedCmdTechs.add("kTechICodeSLIX2"); 
    	extendedCmdTechs.add("kTechICodeDNA"); 
    	extendedCmdTechs.add("kTechST25TV"); 
    }
    
    
	//Enums
	public enum RecoverStatus { OK, RECOVER_ERROR, RECOVER_PARTIAL }
	/**
	 * Result of checkCapacity, chosen by the first check that fails.
	 */
	public enum WriteCheckResult { OK, SIZE_TOO_SMALL, INCOMPATIBLE_TECH }
	public enum PasswordStatus { NOT_PROTECTED, PROTECTED, UNKNOWN }
	/**
	 * Set by detectExchangeMode; it decides whether the password worker wraps its raw auth command
	 * with wrapRawCommand or with buildRawCommand.
	 */
	public enum ExchangeMode { NOT_SET, WITHOUT_DATA_EXCHANGE_COMMAND, WITH_DATA_EXCHANGE_COMMAND }
	
	
	//Constructor
	public NfcTag(Card card) {
		
		//Assign card
		this.card = card;
		
		//Read card id and other
		this.readCardInfo();
	}
	
	
	//Getters
	public byte[] getUid() {
		return uid;
	}
	
	public byte[] getAtr() {
		return atr;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getTech() {
		return tech;
	}

	public String getTechType() {
		return techType;
	}

	public String getTechName() {
		return techName;
	}


	public String getMemorySize() {
		return memorySize;
	}
	
	public int getNdefOffset() {
		return ndefOffset;
	}
	
	public byte[] getNdefPrefixBytes() {
		return ndefPrefixBytes;
	}

	public int getBlockSize() {
		return blockSize;
	}
	
	public byte getLastAddress() {
		return lastAddress;
	}
	
	/**
	 * Masks off sign extension, so the default 0xFF gives 255 and not -1.
	 */
	public int getLastAddressUnsigned() {
		return lastAddress & 0xff;
	}

	public int getTotalMemoryLength() {
		return totalMemoryLength;
	}

	public byte getFirstUserBlock() {
		return firstUserBlock;
	}

	public byte getLastUserBlock() {
		return lastUserBlock;
	}
	
	public boolean isPasswordCapable() {
		return passwordTechs.contains(this.getTech());
	}
	
	public boolean isProtectionCapable() {
		return protectionTechs.contains(this.getTech());
	}
	
	public boolean isUltralightTech() {
		return ultralightTechs.contains(this.getTech());
	}
	
	public boolean isExtendedCmdTech() {
		return extendedCmdTechs.contains(this.getTech());
	}
	

	/**
	 * Compares one cached block with the tech's CONFIG_PREFIX, so readAsync must have filled
	 * memoryBlocks first. When the tech is not protection capable or nothing has been read, the
	 * result stays UNKNOWN. When the page is missing, for instance after a partial read, get
	 * throws, the exception is logged and the result also stays UNKNOWN, since status is only
	 * assigned after the get succeeds.
	 */
	public PasswordStatus getProtectionStatus() {
		PasswordStatus status = PasswordStatus.UNKNOWN;
		
		if(isProtectionCapable()) {
			if(memoryBlocks != null && memoryBlocks.size() > 0) {
				try {
					//Check NTAG216
					if("kTechNTAG216".equals(this.getTech())) {
						//Check NTAG216 protection page (227)
						byte[] conf = memoryBlocks.get(227);
						// Arrays.equals needs both length and content to match, so a block of any
						// other length also counts as not protected.
						if(Arrays.equals(conf, NTAG216.CONFIG_PREFIX)) {
							//PROTECTED
							status = PasswordStatus.PROTECTED;
						}
						else {
							//NOT PROTECTED
							status = PasswordStatus.NOT_PROTECTED;
						}
					}
					//Check NTAG215
					else if("kTechNTAG215".equals(this.getTech())) {
						//Check NTAG215 protection page (131)
						byte[] conf = memoryBlocks.get(131);
						if(Arrays.equals(conf, NTAG215.CONFIG_PREFIX)) {
							//PROTECTED
							status = PasswordStatus.PROTECTED;
						}
						else {
							//NOT PROTECTED
							status = PasswordStatus.NOT_PROTECTED;
						}
					}
					//Check NTAG213
					else if("kTechNTAG213".equals(this.getTech())) {
						//Check NTAG213 protection page (41)
						byte[] conf = memoryBlocks.get(41);
						if(Arrays.equals(conf, Ntag213Tech.CONFIG_PREFIX)) {
							//PROTECTED
							status = PasswordStatus.PROTECTED;
						}
						else {
							//NOT PROTECTED
							status = PasswordStatus.NOT_PROTECTED;
						}
					}
					//Check NTAG213TT (Tag Tamper)
					else if("kTechNTAG213TT".equals(this.getTech())) {
						//Check NTAG213 protection page (41)
						byte[] conf = memoryBlocks.get(41);
						if(Arrays.equals(conf, Ntag213TtTech.CONFIG_PREFIX)) {
							//PROTECTED
							status = PasswordStatus.PROTECTED;
						}
						else {
							//NOT PROTECTED
							status = PasswordStatus.NOT_PROTECTED;
						}
					}
					//Check NTAG212
					else if("kTechNTAG212".equals(this.getTech())) {
						//Check NTAG212 protection page (37)
						byte[] conf = memoryBlocks.get(37);
						if(Arrays.equals(conf, Ntag212Tech.CONFIG_PREFIX)) {
							//PROTECTED
							status = PasswordStatus.PROTECTED;
						}
						else {
							//NOT PROTECTED
							status = PasswordStatus.NOT_PROTECTED;
						}
					}
					//Check NTAG210
					else if("kTechNTAG210".equals(this.getTech())) {
						//Check NTAG210 protection page (16)
						byte[] conf = memoryBlocks.get(16);
						if(Arrays.equals(conf, NTAG210.CONFIG_PREFIX)) {
							//PROTECTED
							status = PasswordStatus.PROTECTED;
						}
						else {
							//NOT PROTECTED
							status = PasswordStatus.NOT_PROTECTED;
						}
					}
					//Check MifareUltralightEV1v48
					else if("kTechMifareUltralightEV1v48".equals(this.getTech())) {
						//Check MifareUltralightEV1v48 protection page (16)
						byte[] conf = memoryBlocks.get(16);
						if(Arrays.equals(conf, MifareUltralightEV1v48.CONFIG_PREFIX)) {
							//PROTECTED
							status = PasswordStatus.PROTECTED;
						}
						else {
							//NOT PROTECTED
							status = PasswordStatus.NOT_PROTECTED;
						}
					}
					//Check MifareUltralightEV1v128
					else if("kTechMifareUltralightEV1v128".equals(this.getTech())) {
						//Check MifareUltralightEV1v128 protection page (37)
						byte[] conf = memoryBlocks.get(37);
						if(Arrays.equals(conf, MifareUltralightEV1v128.CONFIG_PREFIX)) {
							//PROTECTED
							status = PasswordStatus.PROTECTED;
						}
						else {
							//NOT PROTECTED
							status = PasswordStatus.NOT_PROTECTED;
						}
					}
				}
				catch (Exception ex) {
					ErrorLog.logException(ex);
				}
			}
		}
		
		return status;
	}
	
	/**
	 * Checks run in order, and the first failure decides the result: unsupported tech, then a
	 * first user block of 0 (ICode techs are exempt), then a last user block of 0, then a user
	 * area smaller than the requested length in bytes.
	 */
	public WriteCheckResult checkCapacity(int length) {
		if( !supportedTechs.contains(this.getTech()) ) {
			return WriteCheckResult.INCOMPATIBLE_TECH;
		}
		
		if( !iCodeTechs.contains(this.getTech()) && firstUserBlock == 0 ) {
			return WriteCheckResult.SIZE_TOO_SMALL;
		}
		
		if( lastUserBlock == 0 ) {
			return WriteCheckResult.SIZE_TOO_SMALL;
		}
		
		// Example: with blocks 4 to 39 and 4-byte blocks the user area is 144 bytes, so a length
		// of 145 gives SIZE_TOO_SMALL.
		if( this.getUserMemorySize() < length ) {
			return WriteCheckResult.SIZE_TOO_SMALL;
		}
		
		return WriteCheckResult.OK;
	}
	
	/**
	 * Counts the user blocks inclusively and multiplies by block size. Example: first 4, last 39,
	 * size 4 gives (39 - 4) * 4 + 4 = 144. When both bounds are 0 the result is one block, not
	 * zero.
	 */
	public int getUserMemorySize() {
		int first = ByteUtils.toUnsigned(firstUserBlock);
		int last = ByteUtils.toUnsigned(lastUserBlock);
		return (last - first) * blockSize + blockSize;
	}
	
	public ArrayList<byte[]> getMemoryBlocks() {
		return memoryBlocks;
	}
	
	/**
	 * Returns null when nothing has been read. When no reserved blocks are defined, it returns the
	 * memoryBlocks list itself, which is not limited to the user range, so changes made through
	 * the result reach the tag's own list. Otherwise it builds a new list of the blocks that lie
	 * between the first and last user block and are not reserved.
	 */
	public ArrayList<byte[]> getUserMemoryBlocks() {
		
		ArrayList<byte[]> userMemory = null;
		
		if(memoryBlocks != null && memoryBlocks.size() > 0) {
			userMemory = new ArrayList<byte[]>();
			
			//Is reserved block set ?
			if(reservedBlocks != null && reservedBlocks.length > 0) {
				
				int firstUserMem = ByteUtils.toUnsigned(firstUserBlock);
				int lastUserMem = ByteUtils.toUnsigned(lastUserBlock);
				
				for(int currentIndex=0; currentIndex < memoryBlocks.size(); currentIndex++) {
					
					int curIndex = currentIndex;
					//If this index is not a reserved block
					if( IntStream.of(reservedBlocks).noneMatch(x -> x == curIndex) ) {
						//If address is in user zone
						if(currentIndex >= firstUserMem && currentIndex <= lastUserMem) {
							userMemory.add( memoryBlocks.get(currentIndex) );
						}
					}
				}
				
			}
			else {
				//So all blocks are user memory
				userMemory = memoryBlocks;
			}
			
		}
		
		return userMemory;
	}
	
	public RecoverStatus getRecoverStatus() {
		return recoverStatus;
	}
	
	
	//Methods
	private void readCardInfo() {
		
		//Init recover status
		recoverStatus = RecoverStatus.RECOVER_ERROR;
		
		//Check
		if(card != null) {
			
			//Assign some parameters
			atr = card.getATR().getBytes();
			// Called only from the constructor; recoverStatus becomes OK only when a channel
			// exists and the UID command succeeded.
			protocol = card.getProtocol();
			channel = card.getBasicChannel();
			
			//Get card uid
			if(channel != null) {
				// readCardId also sends the reader reset command when the reader asks for it, so
				// building an NfcTag can change reader state.
				uid = this.readCardId();
			}
			
			//Check
			if(uid != null) {
				//All OK, recover success
				recoverStatus = RecoverStatus.OK;
			}
			
		}
		
	}
	
	/**
	 * Resets tech and name, then fills layout fields from NfcTechLookup only when the UID and an
	 * ATR of at least 15 bytes are present. Each field is overwritten only when its key is in the
	 * returned map, so fields whose keys are absent keep their defaults or values from an earlier
	 * call. The casts need the map values to be of matching boxed types, for example Byte for
	 * addresses and Integer for sizes; any other type throws ClassCastException.
	 */
	public void loadTechInfo() {
		tech = "kTechUnknown";
		techName = "Unknown";
		
    	if(uid != null && atr != null && atr.length >= 15) {
    		
    		// ATR bytes 13 and 14 are the only input, along with this tag, that the lookup gets
    		// for deciding the tech.
    		byte[] CNBytes = new byte[]{ atr[13], atr[14] };
    		
    		//Try to get tech object
        	HashMap<String, Object> techInfo = NfcTechLookup.buildTechInfo(CNBytes, this);
        	
        	//Extract values
        	tech = (String) techInfo.get("kCardTech");
        	
        	//Extract values
        	if(techInfo.containsKey("kCardTechType")) {
        		techType = (String) techInfo.get("kCardTechType");
        	}
        	
        	//Extract values
        	if(techInfo.containsKey("kCardTechName")) {
        		techName = (String) techInfo.get("kCardTechName");
        	}
        	
        	//Extract values
        	if(techInfo.containsKey("kCardTechSize")) {
        		memorySize = (String) techInfo.get("kCardTechSize");
        	}
        	
        	//Extract values
        	if(techInfo.containsKey("kCardTechBlockSize")) {
        		blockSize = (int) techInfo.get("kCardTechBlockSize");
        	}
        	
        	//Extract values
        	if(techInfo.containsKey("kCardTechLastAddress")) {
        		// The address comes back as a byte, so getLastAddressUnsigned is what loops must
        		// use to get the 0 to 255 range.
        		lastAddress = (byte) techInfo.get("kCardTechLastAddress");
        	}
        	
        	//Extract values
        	if(techInfo.containsKey("kCardTechTotalMemoryBytesLength")) {
        		totalMemoryLength = (int) techInfo.get("kCardTechTotalMemoryBytesLength");
        	}
        	
        	//Extract values
        	if(techInfo.containsKey("kCardTechNDEFOffset")) {
        		ndefOffset = (int) techInfo.get("kCardTechNDEFOffset");
        	}
        	
			//Extract values
        	if(techInfo.containsKey("kCardTechFirstUserMemory")) {
        		firstUserBlock = (byte) techInfo.get("kCardTechFirstUserMemory");
        	}
        	
			//Extract values
        	if(techInfo.containsKey("kCardTechLastUserMemory")) {
        		lastUserBlock = (byte) techInfo.get("kCardTechLastUserMemory");
        	}
        	
			//Extract values
        	if(techInfo.containsKey("kCardTechReservedAddress")) {
        		// Replaces the reserved block list only when the key exists; a tag whose lookup
        		// omits it keeps a null list.
        		reservedBlocks = (int[]) techInfo.get("kCardTechReservedAddress");
        	}
        	
			//Extract values
        	if(techInfo.containsKey("kCardTechRawCmdAuth")) {
        		rawAuthCmd = (byte[]) techInfo.get("kCardTechRawCmdAuth");
        	}
        	
			//Extract values
        	if(techInfo.containsKey("kCardTechRawCmdAuthConfigSet")) {
        		authConfigSetCmd = (byte[]) techInfo.get("kCardTechRawCmdAuthConfigSet");
        	}
        	
			//Extract values
        	if(techInfo.containsKey("kCardTechRawCmdAuthConfigUnset")) {
        		authConfigUnsetCmd = (byte[]) techInfo.get("kCardTechRawCmdAuthConfigUnset");
        	}
        	
			//Extract values
        	if(techInfo.containsKey("kCardTechRawCmdAuthPassSet")) {
        		authPassSetCmd = (byte[]) techInfo.get("kCardTechRawCmdAuthPassSet");
        	}
        	
			//Extract values
        	if(techInfo.containsKey("kCardTechRawCmdAuthPassUnset")) {
        		authPassUnsetCmd = (byte[]) techInfo.get("kCardTechRawCmdAuthPassUnset");
        	}
        	
			//Extract values
        	if(techInfo.containsKey("kCardTechNDEFPrefixBytes")) {
        		ndefPrefixBytes = (byte[]) techInfo.get("kCardTechNDEFPrefixBytes");
        	}
    		
    	}
    	
    }
	
	/**
	 * Only a worker still PENDING is cancelled; one already running keeps going and writes into
	 * memoryBlocks at the same time as the new one.
	 */
	public void readAsync(TagListener listener) {
		
		//Cancel work if already exist
		if(readWorker != null && readWorker.getState() == SwingWorker.StateValue.PENDING) {
			readWorker.cancel(true);
		}
		
		//Start Worker
		readWorker = new SwingWorker() {

			// Reads from address 0 up to the last address. One response may carry several blocks:
			// it is cut into blockSize pieces, and each full piece adds one block and moves the
			// address forward. Example: with 4-byte blocks, a 16-byte reply at address 0 stores
			// blocks 0 to 3 and the next read asks for address 4. Trailing bytes that do not fill
			// a block are dropped. The retry count is shared by the whole loop, so five failed
			// reads in total end it.
			protected Boolean work() {
	    		
	    		try {
	    			
	    			//Init read blocks
	    			memoryBlocks = new ArrayList<byte[]>();
	    			
					int blockSize = getBlockSize();
					int currentAddress = 0x00;
					// Read through NfcTag.this because the local names shadow the fields.
					int lastAddress = NfcTag.this.getLastAddressUnsigned();
					int retry = 0;
					
    				//While there is some data to read
					while (retry < 5 && currentAddress <= lastAddress) {
						
						//Read block
						byte[] data = NfcTag.this.readBlock( (byte)currentAddress );
						
						//If we have data for one block at least (a shorter answer counts as a failed read)
						if(data != null && data.length >= blockSize) {
							
							//Vars for split loop
							int cur = 0;
							// A new array is started after each full block, because the stored
							// array is kept by reference in memoryBlocks.
							byte[] bytes = new byte[blockSize];
							
							//Iterate for multiple blocks
							for(byte hex : data) {
								bytes[cur] = hex;
								cur = cur + 1;
								
								if(cur >= blockSize) {
									memoryBlocks.add(bytes);
									bytes = new byte[blockSize];
									currentAddress = currentAddress + 1;
									cur = 0;
								}
							}
						}
						else {
							//Inc retry cpt
							retry = retry + 1;
						}
					}
	    			
    			} 
	    		catch (Exception ex) {
    				ErrorLog.logException(ex);
    			}
    			
    			// Returns true even when the loop ended early; listeners find out how much was
    			// read only from memoryBlocks.
    			return true;
	    	}
	    	
	    	@Override
	    	public void done() {
	    		// done runs on the Swing event thread, so the listener call is moved onto the
	    		// JavaFX application thread, where UI updates must happen.
	    		Platform.runLater(() -> {
	    			listener.onReadComplete(NfcTag.this);
	    		});
	    	}
	    	
	    	@Override
	        protected Object doInBackground() throws Exception {
	            return work();
	        }

	    };
		
		//Run worker
		readWorker.execute();
		
	}
	
	public void writeAsync(TagListener listener, byte[] data) {
		
		//Cancel work if already exist
		if(writeWorker != null && writeWorker.getState() == SwingWorker.StateValue.PENDING) {
			writeWorker.cancel(true);
		}
		
		//Start Worker
		writeWorker = new SwingWorker() {
			
			// Written by work on the background thread and read in done; it stays false when
			// writeData throws.
			boolean success = false;

			protected Boolean work() {
	    		
	    		try {
	    			
	    			// Goes through the same path as erase: MIFARE Classic goes to
	    			// writeNdefClassic, and every other tech writes block by block from the first
	    			// user block.
	    			success = NfcTag.this.writeData(data);
	    			
    			} 
	    		catch (Exception ex) {
    				ErrorLog.logException(ex);
    			}
	    			
    			return success;
	    	}
	    	
	    	@Override
	    	public void done() {
	    		Platform.runLater(() -> {
	    			if(success) {
	    				listener.onWriteSuccess(NfcTag.this);
	    			}
	    			else {
	    				listener.onWriteError(NfcTag.this);
	    			}
	    		});
	    	}
	    	
	    	@Override
	        protected Object doInBackground() throws Exception {
	            return work();
	        }

	    };
		
		//Run worker
		writeWorker.execute();
		
	}
	
	
	public void eraseAsync(TagListener listener) {
		
		//Cancel work if already exist
		if(eraseWorker != null && eraseWorker.getState() == SwingWorker.StateValue.PENDING) {
			eraseWorker.cancel(true);
		}
		
		//Start Worker
		eraseWorker = new SwingWorker() {
			
			boolean success = false;

			protected Boolean work() {
	    		
	    		try {
	    			
	    			//Calculate data length and fill with 0
	    			int totalMemory = NfcTag.this.getUserMemorySize();
	    			// Sized to the whole user area, so the zeros cover every block from the first
	    			// to the last user block. For MIFARE Classic, writeNdefClassic adds two bytes
	    			// in front, and the zero blocks that no longer fit are treated as success.
	    			byte[] data = new byte[totalMemory];
	    			
	    			for(int i=0; i <= (totalMemory-1); i++) {
	    				data[i] = (byte)0x00;
	    			}
	    			
	    			//Write data (MIFARE Classic sector trailers are skipped)
	    			success = NfcTag.this.writeData(data);
	    			
    			} 
	    		catch (Exception ex) {
    				ErrorLog.logException(ex);
    			}
	    			
    			return success;
	    	}
	    	
	    	@Override
	    	public void done() {
	    		Platform.runLater(() -> {
	    			if(success) {
	    				listener.onEraseSuccess(NfcTag.this);
	    			}
	    			else {
	    				listener.onEraseError(NfcTag.this);
	    			}
	    		});
	    	}
	    	
	    	@Override
	        protected Object doInBackground() throws Exception {
	            return work();
	        }

	    };
		
		//Run worker
		eraseWorker.execute();
		
	}
	
	
	/**
	 * Steps: refuse one reader model, find the exchange mode if it is unknown, authenticate with
	 * the old password when one is given, then write either the set or the unset command pair. Any
	 * failed step throws, is logged, and leaves success false. When both passwords are null, the
	 * unset pair is written with no authentication.
	 */
	public void setPasswordAsync(TagListener listener, String oldPassword, String newPassword) {
		
		//Cancel work if already exist
		if(passwordWorker != null && passwordWorker.getState() == SwingWorker.StateValue.PENDING) {
			passwordWorker.cancel(true);
		}
		
		//Start Worker
		passwordWorker = new SwingWorker() {
			
			boolean success = false;

			protected Boolean work() {
	    		
	    		try {
	    			
	    			//Some checks
	    			String currentTerminalName = NfcReader.getInstance().getTerminalName();
	    			// Throwing here sends the job to the catch, so the listener gets an error
	    			// callback and nothing is sent to the card.
	    			if(currentTerminalName != null && currentTerminalName.contains("ACR1256U")) {
	    				ErrorLog.log("Incompatible Reader");
	    				throw new Exception();
	    			}
	    			
	    			//Check exchange mode
					if(NfcTag.this.exchangeMode == ExchangeMode.NOT_SET) {
						// Detection sends one firmware version command; the pause comes before any
						// auth command is sent.
						NfcTag.this.detectExchangeMode();
						Thread.sleep(500);
					}
					
					//1. Auth
					if (oldPassword != null) {
						//Convert pwd to bytes
						byte[] oPwd = ByteUtils.subArray(ByteUtils.hexToBytes(oldPassword), 0, 4);
						// The password is parsed from hex and cut to its first four bytes, then
						// appended to the raw auth command. Example: "11223344" adds the bytes 11
						// 22 33 44.
						byte[] authCmd = ByteUtils.concat(NfcTag.this.rawAuthCmd, oPwd);
						byte[] repAuth;
						
						//With Data exchange
						if(NfcTag.this.exchangeMode == ExchangeMode.WITH_DATA_EXCHANGE_COMMAND) {
							//Wrap cmd in InCommunicateThru
							byte[] wrapAuthCmd = CardCommands.getInstance().wrapRawCommand(authCmd).getBytes();
							//Execute
							repAuth = NfcTag.this.transceiveRawBytes(wrapAuthCmd);
							
							//Check resp (D5 43 00 = OK)
							if (repAuth == null || repAuth.length < 3 || repAuth[0] != (byte)0xD5 || repAuth[1] != (byte)0x43 || (repAuth[2] != (byte)0x00 && repAuth[2] != (byte)0x02)) {
								//ERROR
								throw new Exception();
							} 
							else {
								//OK
								ErrorLog.log("Password auth: OK");
							}
						} 
						//Without data exchange
						else {
							//Wrap cmd in Transceive
							byte[] wrapAuthCmd = CardCommands.getInstance().buildRawCommand(authCmd).getBytes();
							//Execute
							repAuth = NfcTag.this.transceiveRawBytes(wrapAuthCmd);
							
							//Check resp (0x00,0x00 = OK)
							if (repAuth == null || repAuth.length < 2 || repAuth[0] != (byte)0x00 || repAuth[1] != (byte)0x00) {
								//ERROR
								throw new Exception();
							} 
							else {
								//OK
								ErrorLog.log("Password auth: OK");
							}
						}
					}
					//2. Set new pwd command (to set)
					if (newPassword != null) {
						//Convert pwd to bytes
						byte[] nPwd = ByteUtils.subArray(ByteUtils.hexToBytes(newPassword), 0, 4);
						//Join with set pwd command
						byte[] pwdSetCmd = ByteUtils.concat(NfcTag.this.authPassSetCmd, nPwd);
						
						//Check length
						if (NfcTag.this.authConfigSetCmd.length != 6 || pwdSetCmd.length != 6) {
							// Six bytes are needed because bytes 2 to 5 below become the four data
							// bytes of one block write.
							throw new Exception();
						}
						//Check cmd (to set)
						if (NfcTag.this.authConfigSetCmd[0] != (byte)0xA2 || pwdSetCmd[0] != (byte)0xA2) {
							// Both commands must start with 0xA2; only bytes 1 to 5 are used, with
							// byte 1 as the address, and the write itself goes through
							// writeBlocks.
							throw new Exception();
						}
						
						//Write auth config block
						if (!NfcTag.this.writeBlocks(NfcTag.this.authConfigSetCmd[1], new byte[]{ NfcTag.this.authConfigSetCmd[2], NfcTag.this.authConfigSetCmd[3], NfcTag.this.authConfigSetCmd[4], NfcTag.this.authConfigSetCmd[5] })) {
							// The configuration block is written before the password block; when
							// it fails, the password block is not touched.
							throw new Exception();
						}
						
						//Write password block
						if (!NfcTag.this.writeBlocks(pwdSetCmd[1], new byte[]{ pwdSetCmd[2], pwdSetCmd[3], pwdSetCmd[4], pwdSetCmd[5] })) {
							// writeBlocks splits by block size, so these four bytes fill exactly
							// one block only when the block size is 4.
							throw new Exception();
						}
					}
					
					//2. Set new pwd command (to unset)
					else {
						//Check length
						if (NfcTag.this.authConfigUnsetCmd.length != 6 || NfcTag.this.authPassUnsetCmd.length != 6) {
							// Same six-byte rule as the set path, applied to the fixed unset
							// commands.
							throw new Exception();
						}
						//Check cmd (to unset)
						if (NfcTag.this.authConfigUnsetCmd[0] != (byte)0xA2 || NfcTag.this.authPassUnsetCmd[0] != (byte)0xA2) {
							// Same leading 0xA2 rule as the set path.
							throw new Exception();
						}
						
						//Write auth config block
						if (!NfcTag.this.writeBlocks(NfcTag.this.authConfigUnsetCmd[1], new byte[]{ NfcTag.this.authConfigUnsetCmd[2], NfcTag.this.authConfigUnsetCmd[3], NfcTag.this.authConfigUnsetCmd[4], NfcTag.this.authConfigUnsetCmd[5] })) {
							// Configuration first, as in the set path; on failure the password
							// block is left unchanged.
							throw new Exception();
						}
						
						//Write password block
						if (!NfcTag.this.writeBlocks(NfcTag.this.authPassUnsetCmd[1], new byte[]{ NfcTag.this.authPassUnsetCmd[2], NfcTag.this.authPassUnsetCmd[3], NfcTag.this.authPassUnsetCmd[4], NfcTag.this.authPassUnsetCmd[5] })) {
							// The last step; success is set only after this write succeeds.
							throw new Exception();
						}
					}
					
					//Password set/change OK
					success = true;
	    			
    			} 
	    		catch (Exception ex) {
    				ErrorLog.logException(ex);
    			}
	    			
    			return success;
	    	}
	    	
	    	@Override
	    	public void done() {
	    		Platform.runLater(() -> {
	    			// Example: old "11223344" with new null means a removal and calls
	    			// onPasswordRemoved; old null with new "11223344" calls onPasswordChanged.
	    			if(success) {
	    				//Display remove pwd message
	    				if(oldPassword != null && newPassword == null) {
	    					listener.onPasswordRemoved(NfcTag.this);
	    				}
	    				//Display changed pwd message
	    				else {
	    					listener.onPasswordChanged(NfcTag.this);
	    				}
	    			}
	    			else {
	    				if(oldPassword != null && newPassword == null) {
	    					listener.onPasswordRemoveError(NfcTag.this);
	    				}
	    				else {
	    					listener.onPasswordChangeError(NfcTag.this);
	    				}
	    			}
	    		});
	    	}
	    	
	    	@Override
	        protected Object doInBackground() throws Exception {
	            return work();
	        }

	    };
		
		//Run worker
		passwordWorker.execute();
		
	}
	
	
	/**
	 * Returns the response data of the reader's UID command, or null on a failed status or a
	 * CardException.
	 */
	private byte[] readCardId() {
		
		byte[] cardID = null;
		
		if(channel != null) {
			
			try {
				//Init commander with terminal type
				CardCommands terminalDrivers = CardCommands.getInstance();
				
	    		//Get card uid
				ResponseAPDU response = channel.transmit( terminalDrivers.readUidCommand() );
				
				//Check
				if (terminalDrivers.isSuccess(response)) {
					cardID = response.getData();
				} else {
					ErrorLog.log("Err: Unable to get card ID");
				}
				
				//Reset reader
				if(NfcReader.getInstance().isResetRequired()) {
					// Sent whether or not the UID was read.
					channel.transmit( terminalDrivers.getResetCommand() );
				}
			}
			catch(CardException ex) {
				ErrorLog.logException(ex);
			}
		}
		
		return cardID;
	}
	
	
	/**
	 * Returns the raw response data, which readAsync splits because it may hold more than one
	 * block. Returns null when there is no channel, when MIFARE Classic authentication fails, when
	 * the status is not a success, or when an exception occurs.
	 */
	public byte[] readBlock(byte blockAddress) {
		
		byte[] data = null;
		
		if(channel != null) {
			
			try {
				
				//Authenticate block if needed
				if(!authenticateBlock(blockAddress)) {
					ErrorLog.log("Err: Unable to auth block " + ByteUtils.toHex(new byte[]{blockAddress}));
					//ERROR
					return null;
				}
				
				//Init commander with terminal type
				CardCommands terminalDrivers = CardCommands.getInstance();
				
				//Command
				CommandAPDU commandAPDU = terminalDrivers.readBlockCommand( blockAddress );
				// The extended command replaces the standard one for techs in extendedCmdTechs.
				if(this.isExtendedCmdTech()) {
					commandAPDU = terminalDrivers.readBlockExtendedCommand( blockAddress );
				}
				
				//Transmit
				ResponseAPDU response = channel.transmit( commandAPDU );
				
				//Check
				if (terminalDrivers.isSuccess(response)) {
					data = response.getData();
				} 
				//Error
				else {
					byte sw1 = (byte)response.getSW1();
					byte sw2 = (byte)response.getSW2();
					ErrorLog.log("Err: Unable to read block " + ByteUtils.toHex(new byte[]{blockAddress}));
					ErrorLog.log("Err: SW1/SW2: " + ByteUtils.toHex(new byte[]{sw1, sw2}));
				}
				
			}
			catch(Exception ex) {
				ErrorLog.logException(ex);
				data = null;
			}
		}
		
		return data;
	}
	

	/**
	 * Returns true only when the card answers with a success status. Failed authentication is
	 * thrown inside the try, so it is logged like any other error and gives false.
	 */
	public boolean writeBlock(byte blockAddress, byte[] data) {
		
		boolean isOk = false;
		
		if(channel != null) {
			
			try {
				
				//Authenticate block if needed
				if(!authenticateBlock(blockAddress)) {
					throw new Exception("Err: Unable to auth block " + ByteUtils.toHex(new byte[]{blockAddress}));
				}
				
				ErrorLog.log("Write block "+ByteUtils.toHex(new byte[]{blockAddress}));
				
				//Init commander with terminal type
				CardCommands terminalDrivers = CardCommands.getInstance();
				CommandAPDU commandAPDU = terminalDrivers.writeBlockCommand(blockAddress, data);
				//ICode extended command
				if(this.isExtendedCmdTech()) {
					commandAPDU = terminalDrivers.writeBlockExtendedCommand(blockAddress, data);
				}
				
				ResponseAPDU response = channel.transmit( commandAPDU );
					
				//Check
				if (terminalDrivers.isSuccess(response)) {
					isOk = true;
				} 
				//Error
				else {
					ErrorLog.log("Err: Unable to write block " + ByteUtils.toHex(new byte[]{blockAddress}));
				}
				
			}
			catch(Exception ex) {
				ErrorLog.logException(ex);
			}
			
		}
		
		return isOk;
	}
	
	
	/**
	 * Only MIFARE Classic techs need authentication; every other tech passes at once. The cached
	 * key is tried first without loading it again, so it relies on the reader still holding the
	 * key that was loaded when it was cached. Otherwise each key in the list is loaded and tried
	 * as key A, and the first that works is cached. Key B is never tried.
	 */
	private boolean authenticateBlock(byte blockAddress) {
		
		boolean isOk = false;
		
		//MifareClassic auth
		if("kTechMifareClassic1k".equals(this.tech) || "kTechMifareClassic4k".equals(this.tech)) {
			
			//Try with cached key
			if(cachedKey != null) {
				if(this.authenticateBlockWithKey(blockAddress, CardCommands.KeyType.A)) {
					isOk = true;
				}
			}
			
			//Try with all keys
			if(!isOk) {
				for(byte[] key : MifareClassic1kTech.keyList) {
					if(this.loadKey(key)) {
						if(this.authenticateBlockWithKey(blockAddress, CardCommands.KeyType.A)) {
							//OK
							isOk = true;
							//Save key for next usage
							cachedKey = key;
							break;
						}
					}
				}
			}

			//Only keyA defined
			
		}
		//Other auth
		else {
			isOk = true;
		}
		
		return isOk;
	}
	
	
	/**
	 * Writes no more than the given bytes and checks no capacity; callers should use checkCapacity
	 * first.
	 */
	public boolean writeData(byte[] data) {
		
		boolean isOk = false;
		
		//For classic Mifare
		if("kTechMifareClassic1k".equals(tech) || "kTechMifareClassic4k".equals(tech)) {
			isOk = this.writeNdefClassic(data);
		}
		else {
			isOk = this.writeBlocks( this.getFirstUserBlock(), data );
		}
		
		return isOk;
	}
	
	
	/**
	 * Data goes into the blocks from address 4 up to, but not including, 0x3F (1k) or 0xFF (4k),
	 * skipping reserved blocks. Two zero bytes are added in front first. Example: 30 bytes of data
	 * become 32 bytes, which is two 16-byte blocks when the block size is 16.
	 */
	private boolean writeNdefClassic(byte[] data) {
		boolean isOk = true;
		
		byte firstNDEFSector = (byte)0x04;
		byte lastNDEFSector = (byte)0x3F;
		
		if("kTechMifareClassic4k".equals(tech)) {
			firstNDEFSector = (byte)0x04;
			lastNDEFSector = (byte)0xFF;
		}
		
		int currentAddress = ByteUtils.toUnsigned(firstNDEFSector);
		
		//Prepend two zero bytes before data
		byte[] tlvBegin = new byte[]{ 0x00, 0x00 };
		data = ByteUtils.concat(tlvBegin, data);
		
		//Last address that may be written
		int lastUserAddress = ByteUtils.toUnsigned(lastNDEFSector);
		
		//For each blocks data
		ArrayList<byte[]> blocks = ByteUtils.splitBlocks(data, this.getBlockSize());
		
		for(byte[] mBytes : blocks) {
			
			//Find non reserved block
			boolean isAddressValid = false;
			while(!isAddressValid) {
				
				// The test is >=, so the last address itself is never written: 63 for 1k, 255 for
				// 4k.
				if(currentAddress >= lastUserAddress) {
					break;
				}
				
				int curAddr = currentAddress;
				//If this address is not a reserved block
				if( IntStream.of(this.reservedBlocks).noneMatch(x -> x == curAddr) ) {
					//This address is OK to write
					isAddressValid = true;
					break; //No need increment currentAddress, it's already the good address
				}
				//This address is a reserved block, try next one
				else {
					currentAddress = currentAddress + 1;
				}
			}
			
			//If no next address to write
			if(!isAddressValid) {
				// Stop writing: the data did not fit, unless all that is left is zeros (as when an
				// erase covers the whole user area)
				isOk = blocks.subList(blocks.indexOf(mBytes), blocks.size()).stream().allMatch(b -> Arrays.equals(b, new byte[b.length]));
				break;
			}
			
			//Write block at index and check success
			if (!this.writeBlock( (byte)currentAddress, mBytes)) {
				//Error writing block
				isOk = false;
				// Blocks written before the failure stay on the card.
				break;
			}
			
			//To next address
			currentAddress = currentAddress + 1;
		}
		
		return isOk;
	}
	
	
	/**
	 * Writes consecutive blocks from the given address and stops at the first failure; blocks
	 * already written stay changed. Addresses above 255 wrap when cast back to byte.
	 */
	public boolean writeBlocks(byte fromBlockAddress, byte[] data) {
		boolean isOk = true;
		
		int currentAddress = ByteUtils.toUnsigned(fromBlockAddress);
		
		//For each blocks data
		ArrayList<byte[]> blocks = ByteUtils.splitBlocks(data, this.getBlockSize());
		
		for(byte[] mBytes : blocks) {
			
			//Write block at index and check success
			if (!this.writeBlock( (byte)currentAddress, mBytes)) {
				//Error writing block
				isOk = false;
				break;
			}
			
			//To next address
			currentAddress = currentAddress + 1;
		}
		
		return isOk;
	}

	
	/**
	 * Sends the reader command built by buildKeyCommand. Success means the reader accepted the
	 * key; no card block is checked at this point.
	 */
	public boolean loadKey(byte[] key) {
        boolean isLoaded = false;
        
        if (this.channel != null) {
            try {
                //Init commander with terminal type
                CardCommands terminalDrivers = CardCommands.getInstance();
                //Command
                CommandAPDU commandAPDU = terminalDrivers.buildKeyCommand(key);
                //Transmit
                ResponseAPDU response = this.channel.transmit(commandAPDU);
            	
                //Check
                if (terminalDrivers.isSuccess(response)) {
                    ErrorLog.log("Loaded key: " + ByteUtils.toHex(key));
                    isLoaded = true;
                } 
                //Errors
                else {
                    ErrorLog.log("Err: Unable to load authentication key " + ByteUtils.toHex(key));
                }
            } 
            catch (Exception ex) {
                ErrorLog.logException(ex);
                isLoaded = false;
            }
        }
        
        return isLoaded;
    }

	
    /**
     * Authenticates one block with the key last loaded into the reader, using the given key type.
     */
    public boolean authenticateBlockWithKey(byte blockAddress, CardCommands.KeyType keyType) {
        boolean isOk = false;

        if (this.channel != null) {
            try {
            	
                //Init commander with terminal type
            	CardCommands terminalDrivers = CardCommands.getInstance();
            	//Command
            	CommandAPDU commandAPDU = terminalDrivers.authenticateCommand(blockAddress, keyType);
            	//Transmit
				ResponseAPDU response = this.channel.transmit(commandAPDU);
				
            	//Check
				if (terminalDrivers.isSuccess(response)) {
					isOk = true;
				} 
				//Errors
				else {
					ErrorLog.log("Err: Unable to authenticate block " + ByteUtils.toHex(new byte[]{ blockAddress }));
					isOk = false;
				}
				
            }
            catch(Exception ex) {
            	ErrorLog.logException(ex);
            	isOk = false;
            }
        	
        }
        
        return isOk;
    }
    
    
    
    /**
     * Returns four hex strings: SW1, SW2, the raw response data and the unwrapped data. With no
     * channel it returns four nulls without sending. Any failure, including a status that is not a
     * success, is rethrown as "APDU Error", with the status bytes added when they are known, so
     * callers get the exception and not the array.
     */
    public String[] transceiveRaw(byte[] APDU) throws Exception {
		
    	//Return data
    	String[] data = new String[4];
    	
		//Don't exec if card not connected
		if(channel == null) {
			return data;
		}
		
		try {
			ErrorLog.log("Send raw data: " + ByteUtils.toHex(APDU));
			
			//Init commander with terminal type
			CardCommands terminalDrivers = CardCommands.getInstance();
			//Command
			CommandAPDU commandAPDU = new CommandAPDU(APDU);
			//Transmit
			ResponseAPDU response = channel.transmit( commandAPDU );
			
			//Fill return data
			data[0] = ByteUtils.byteToHex( (byte)response.getSW1() );
			data[1] = ByteUtils.byteToHex( (byte)response.getSW2() );
			data[2] = ByteUtils.toHex(response.getData());
			
			//Log
			ErrorLog.log("Response SW1: " + data[0]);
			ErrorLog.log("Response SW2: " + data[1]);
			ErrorLog.log("Response data: " + data[2]);
			
			//Check success
			if(! terminalDrivers.isSuccess(response)) {
				//Unable to transceive
				String errorMessage = "Unable to send APDU:" + ByteUtils.toHex(APDU) + "[ " + data[0] + ":" + data[1] + " ]";
				ErrorLog.log(errorMessage);
				throw new Exception(errorMessage);
			}
			
			//Unwrapped response data
			byte[] rawResponse = terminalDrivers.unwrapResponse(response.getData());
			data[3] = ByteUtils.toHex(rawResponse);
			
		}
		catch(Exception ex) {
			ErrorLog.logException(ex);
			String errorMessage = "APDU Error";
			if(data[0] != null && data[1] != null) {
				errorMessage += " [ " + data[0] + ":" + data[1] + " ]";
			}
			throw new Exception(errorMessage);
		}
			
		//return response
		return data;
	}
    
    
    /**
     * Sends a ready-made APDU and returns the unwrapped response data. Returns null when there is
     * no channel, when the status is not a success, or when an exception occurs.
     */
    public byte[] transceiveRawBytes(byte[] APDU) {
		
		//Don't exec if card not connected
		if(channel == null) {
			return null;
		}
		
		//Result
		byte[] data = null;
		
		try {
			ErrorLog.log("Send raw data");
			
			//Init commander with terminal type
			CardCommands terminalDrivers = CardCommands.getInstance();
			//Command
			CommandAPDU commandAPDU = new CommandAPDU(APDU);
			//Transmit
			ResponseAPDU response = channel.transmit( commandAPDU );
			
			ErrorLog.log("Response SW1: " + ByteUtils.byteToHex( (byte)response.getSW1() ));
			ErrorLog.log("Response SW2: " + ByteUtils.byteToHex( (byte)response.getSW2() ));
			ErrorLog.log("Response data: " + ByteUtils.toHex(response.getData()));
			
			//Check
			if (terminalDrivers.isSuccess(response)) {
				data = terminalDrivers.unwrapResponse(response.getData());
			} 
			//Error
			else {
				ErrorLog.log("Err: Unable to send raw data");
			}
			
		}
		catch(Exception ex) {
			ErrorLog.logException(ex);
			data = null;
		}
			
		return data;
	}
    
    
    /**
     * Starts from WITHOUT_DATA_EXCHANGE_COMMAND and switches to WITH_DATA_EXCHANGE_COMMAND only
     * when the firmware version reply is longer than two bytes and begins D5 03. A failed or empty
     * reply therefore leaves the transceive mode, and the mode is never NOT_SET again after this
     * runs.
     */
    public void detectExchangeMode() {
		
        //Reset status
        this.exchangeMode = ExchangeMode.WITHOUT_DATA_EXCHANGE_COMMAND;
            
        try {
            //Prepare firmware version command
        	CommandAPDU getFwCmd = CardCommands.getInstance().getFirmwareVersionCommand();
            byte[] bytesGetFwCmd = getFwCmd.getBytes();
            //Send
            byte[] response = this.transceiveRawBytes(bytesGetFwCmd);
            
            //Maybe response is "D5 03"
            if (response != null && response.length > 2 && response[0] == (byte)0xD5 && response[1] == (byte)0x03) {
                this.exchangeMode = ExchangeMode.WITH_DATA_EXCHANGE_COMMAND;
            }
        } 
        catch (Exception ex) {
            ErrorLog.logException(ex);
        }
        
    }

}
