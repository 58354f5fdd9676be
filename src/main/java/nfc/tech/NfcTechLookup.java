/*
 * Turns an identifying byte array from a tag into a descriptive techInfo map, and picks per-tech
 * memory values and labels from the tech string an NfcTag reports. buildTechInfo compares the
 * bytes with constants from per-tech classes, and the first match writes its entries into one map
 * under the keys declared here. getSectorValue and getSectorTitles instead switch on
 * NfcTag.getTech(), either delegating to per-tech classes or returning fixed numbers and labels
 * keyed by block or page index. The three static methods share no mutable state, so they can be
 * called in any order.
 */
package nfc.tech;

import app.nfc.NfcTag;
import java.util.Arrays;
import java.util.HashMap;

public class NfcTechLookup {

    public static final byte VERSION = 4;

    /**
     * These are keys of the techInfo map. Their values have mixed types (String, Integer, Byte and
     * byte[] as ICodeDnaTech writes them), hence HashMap<String, Object>.
     */
    static public final String TECH_KEY = "kCardTech";
    static public final String TECH_TYPE_KEY = "kCardTechType";
    static public final String TECH_NAME_KEY = "kCardTechName";
    static public final String SIZE_KEY = "kCardTechSize";
    static public final String BLOCK_SIZE_KEY = "kCardTechBlockSize";
    static public final String LAST_ADDRESS_KEY = "kCardTechLastAddress";
    static public final String TOTAL_MEMORY_LENGTH_KEY = "kCardTechTotalMemoryBytesLength";
    static public final String NDEF_OFFSET_KEY = "kCardTechNDEFOffset";
    static public final String FIRST_USER_MEMORY_KEY = "kCardTechFirstUserMemory";
    static public final String LAST_USER_MEMORY_KEY = "kCardTechLastUserMemory";
    static public final String RESERVED_ADDRESS_KEY = "kCardTechReservedAddress";
    static public final String NDEF_PREFIX_BYTES_KEY = "kCardTechNDEFPrefixBytes";
    static public final String RAW_CMD_AUTH_KEY = "kCardTechRawCmdAuth";
    static public final String RAW_CMD_AUTH_CONFIG_SET_KEY = "kCardTechRawCmdAuthConfigSet";
    static public final String RAW_CMD_AUTH_CONFIG_UNSET_KEY = "kCardTechRawCmdAuthConfigUnset";
    static public final String RAW_CMD_AUTH_PASS_SET_KEY = "kCardTechRawCmdAuthPassSet";
    static public final String RAW_CMD_AUTH_PASS_UNSET_KEY = "kCardTechRawCmdAuthPassUnset";

    public static final int INDEX_0 = 0;
    public static final int INDEX_1 = 1;
    public static final int INDEX_2 = 2;
    public static final int INDEX_3 = 3;
    public static final int INDEX_4 = 4;
    public static final int INDEX_5 = 5;
    public static final int INDEX_6 = 6;
    public static final int INDEX_7 = 7;

    /**
     * Starts from unknown defaults, then walks an if/else chain in which only the first class
     * whose constant equals CNBytes writes its entries. Example: {0, 59} equals
     * FelicaTech.CN_BYTES, so the result holds "kTechFelica" and "Sony - Felica" and no
     * TECH_TYPE_KEY, while bytes that match nothing return just the two defaults. nfcCard is
     * dereferenced directly only in the ICodeSli branch (getUid()), so a null card throws there.
     */
    public static HashMap<String, Object> buildTechInfo(byte[] CNBytes, NfcTag nfcCard) {

        // Each call builds a new map, so results from separate calls never share entries.
        HashMap<String, Object> techInfo = new HashMap<>();
        // Written first so a result with no match still carries both keys; the fill methods shown
        // in Felica and Topaz overwrite them with put.
        techInfo.put(TECH_KEY, "kTechUnknown");
        techInfo.put(TECH_NAME_KEY, "Unknown");

        // Arrays.equals needs equal length as well as equal bytes, so an input longer or shorter
        // than a constant never matches it. The branch order only matters if two constants were
        // equal.
        if (Arrays.equals(MifareClassic1kTech.cnBytes, CNBytes))
            MifareClassic1kTech.fillTechInfo(techInfo);

        else if (Arrays.equals(MifareClassic4kTech.cnBytes, CNBytes))
            MifareClassic4kTech.fillTechInfo(techInfo);

        else if (Arrays.equals(MifareUltralightTech.altCnBytes, CNBytes) ||
                Arrays.equals(MifareUltralightTech.cnBytes, CNBytes)) {

            // Unlike the other branches, this one writes the id, type and name inline. The id is
            // the same string that getSectorValue and getSectorTitles switch on.
            techInfo.put(TECH_KEY, "kTechMifareUltralight");
            techInfo.put(TECH_TYPE_KEY, "ISO 14443-3A");
            techInfo.put(TECH_NAME_KEY, "NXP - Mifare Ultralight");
            // Reassigned because fillTechInfoForCard returns the map to use from here on. This is
            // the only branch that hands over the whole nfcCard.
            techInfo = MifareUltralightTech.fillTechInfoForCard(nfcCard, techInfo);
        } else if (Arrays.equals(MifareUltralightC.CN_BYTES, CNBytes))
            MifareUltralightC.fillTechInfo(techInfo);

        else if (Arrays.equals(MifareMiniTech.cnBytes, CNBytes))
            MifareMiniTech.fillTechInfo(techInfo);

        else if (Arrays.equals(TopazTech.CN_BYTES, CNBytes) ||
                Arrays.equals(TopazTech.ALT_CN_BYTES, CNBytes))
            TopazTech.fillTechInfo(techInfo);

        else if (Arrays.equals(FelicaTech.CN_BYTES, CNBytes))
            FelicaTech.fillTechInfo(techInfo);

        else if (Arrays.equals(Felica212kTech.CN_BYTES, CNBytes))
            Felica212kTech.fillTechInfo(techInfo);

        else if (Arrays.equals(Felica424kTech.CN_BYTES, CNBytes))
            Felica424kTech.fillTechInfo(techInfo);

        else if (Arrays.equals(MifarePlusSl12kTech.cnBytes, CNBytes))
            MifarePlusSl12kTech.fillTechInfo(techInfo);

        else if (Arrays.equals(MifarePlusSl14kTech.cnBytes, CNBytes))
            MifarePlusSl14kTech.fillTechInfo(techInfo);

        else if (Arrays.equals(MifarePlusSl22kTech.cnBytes, CNBytes))
            MifarePlusSl22kTech.fillTechInfo(techInfo);

        else if (Arrays.equals(MifarePlusSl24kTech.cnBytes, CNBytes))
            MifarePlusSl24kTech.fillTechInfo(techInfo);

        else if(Arrays.equals(ICodeSliTech.cnBytes, CNBytes))
            ICodeSliTech.fillTechInfo(techInfo, nfcCard.getUid());

        else if (Arrays.equals(ST25TV.CN_BYTES, CNBytes))
            ST25TV.fillTechInfo(techInfo);

        // Returns the map after at most one branch has run.
        return techInfo;
    }

    /**
     * Returns a per-tech value for a memory image. NTAG and Ultralight ids delegate to their
     * class's getAccessCondition, the ISO 15693 group gets a fixed 3, and a null card or any other
     * id (for example "kTechMifareClassic1k", "kTechFelica" or "kTechUnknown") gets 0. memory and
     * sector pass through unchecked.
     */
    public static int getSectorValue(NfcTag nfcCard, byte[] memory, int sector) {

        if (nfcCard != null) {

            // A String switch dereferences its selector, so a card whose getTech() returns null
            // throws NullPointerException here instead of reaching default.
            switch (nfcCard.getTech()) {
                // Each delegate receives memory and sector exactly as given.
                case "kTechNTAG213":
                    return Ntag213Tech.getAccessCondition(memory, sector);
                case "kTechNTAG213TT":
                    return Ntag213TtTech.getAccessCondition(memory, sector);
                case "kTechNTAG212":
                    return Ntag212Tech.getAccessCondition(memory, sector);
                case "kTechNTAG210":
                    return NTAG210.getAccessCondition(memory, sector);
                case "kTechNTAG210u":
                    return NTAG210Micro.getAccessCondition(memory, sector);
                case "kTechNTAG203":
                    return NTAG203.getAccessCondition(memory, sector);
                case "kTechNTAG215":
                    return NTAG215.getAccessCondition(memory, sector);
                case "kTechNTAG216":
                    return NTAG216.getAccessCondition(memory, sector);
                case "kTechMifareUltralightEV1v48":
                    return MifareUltralightEV1v48.getAccessCondition(memory, sector);
                case "kTechMifareUltralightEV1v128":
                    return MifareUltralightEV1v128.getAccessCondition(memory, sector);
                // The id that buildTechInfo writes in its inline Ultralight branch is routed here.
                case "kTechMifareUltralight":
                    return MifareUltralightTech.getAccessCondition(memory, sector);
                case "kTechMifareUltralightC":
                    return MifareUltralightC.getAccessCondition(memory, sector);
                // ISO 15693 tags share a fixed value
                case "kTechICodeSLI":
                case "kTechICodeSLIX":
                case "kTechICodeSLIX2":
                // ICodeDnaTech.TECH_ID is a compile-time constant equal to "kTechICodeDNA", which
                // makes it a legal case label and keeps the two in step.
                case ICodeDnaTech.TECH_ID:
                case "kTechST25TV":
                    return 3;
                default:
                    return 0;
            }
        }
        // A null card yields the same 0 as an unlisted tech, so callers cannot tell the two apart
        // from the result.
        return 0;
    }

    /**
     * Builds display labels keyed by absolute block or page index for the card's tech. A null
     * card, or a tech with no case (the Felica, Topaz and ISO 15693 ids), returns an empty map,
     * never null. Indices without a label have no entry, so get returns null for them.
     */
    public static HashMap<Integer, String> getSectorTitles(NfcTag nfcCard) {
        // A new map per call, so callers may change it freely.
        HashMap<Integer, String> titles = new HashMap<>();

        if (nfcCard != null)
            switch (nfcCard.getTech()) {

                // Block 0, plus the key/access label at every 4n+3 for n = 0..15, that is 3, 7, …
                // 63, gives 17 entries.
                case "kTechMifareClassic1k":
                    titles.put(0, "UID0-UID3 / MANUFACTURER");
                    titles.put(3, "KEYA / ACCESS / KEYB");
                    titles.put(7, "KEYA / ACCESS / KEYB");
                    titles.put(11, "KEYA / ACCESS / KEYB");
                    titles.put(15, "KEYA / ACCESS / KEYB");
                    titles.put(19, "KEYA / ACCESS / KEYB");
                    titles.put(23, "KEYA / ACCESS / KEYB");
                    titles.put(27, "KEYA / ACCESS / KEYB");
                    titles.put(31, "KEYA / ACCESS / KEYB");
                    titles.put(35, "KEYA / ACCESS / KEYB");
                    titles.put(39, "KEYA / ACCESS / KEYB");
                    titles.put(43, "KEYA / ACCESS / KEYB");
                    titles.put(47, "KEYA / ACCESS / KEYB");
                    titles.put(51, "KEYA / ACCESS / KEYB");
                    titles.put(55, "KEYA / ACCESS / KEYB");
                    titles.put(59, "KEYA / ACCESS / KEYB");
                    titles.put(63, "KEYA / ACCESS / KEYB");
                    break;

                // The same 4-block spacing runs from 3 to 127 (32 labels), then the spacing widens
                // to 16 for 143, 159, … 255 (8 labels). With block 0 that makes 41 entries.
                case "kTechMifareClassic4k":
                    titles.put(0, "UID0-UID3 / MANUFACTURER");
                    titles.put(3, "KEYA / ACCESS / KEYB");
                    titles.put(7, "KEYA / ACCESS / KEYB");
                    titles.put(11, "KEYA / ACCESS / KEYB");
                    titles.put(15, "KEYA / ACCESS / KEYB");
                    titles.put(19, "KEYA / ACCESS / KEYB");
                    titles.put(23, "KEYA / ACCESS / KEYB");
                    titles.put(27, "KEYA / ACCESS / KEYB");
                    titles.put(31, "KEYA / ACCESS / KEYB");
                    titles.put(35, "KEYA / ACCESS / KEYB");
                    titles.put(39, "KEYA / ACCESS / KEYB");
                    titles.put(43, "KEYA / ACCESS / KEYB");
                    titles.put(47, "KEYA / ACCESS / KEYB");
                    titles.put(51, "KEYA / ACCESS / KEYB");
                    titles.put(55, "KEYA / ACCESS / KEYB");
                    titles.put(59, "KEYA / ACCESS / KEYB");
                    titles.put(63, "KEYA / ACCESS / KEYB");
                    titles.put(67, "KEYA / ACCESS / KEYB");
                    titles.put(71, "KEYA / ACCESS / KEYB");
                    titles.put(75, "KEYA / ACCESS / KEYB");
                    titles.put(79, "KEYA / ACCESS / KEYB");
                    titles.put(83, "KEYA / ACCESS / KEYB");
                    titles.put(87, "KEYA / ACCESS / KEYB");
                    titles.put(91, "KEYA / ACCESS / KEYB");
                    titles.put(95, "KEYA / ACCESS / KEYB");
                    titles.put(99, "KEYA / ACCESS / KEYB");
                    titles.put(103, "KEYA / ACCESS / KEYB");
                    titles.put(107, "KEYA / ACCESS / KEYB");
                    titles.put(111, "KEYA / ACCESS / KEYB");
                    titles.put(115, "KEYA / ACCESS / KEYB");
                    titles.put(119, "KEYA / ACCESS / KEYB");
                    titles.put(123, "KEYA / ACCESS / KEYB");
                    titles.put(127, "KEYA / ACCESS / KEYB");
                    titles.put(143, "KEYA / ACCESS / KEYB");
                    titles.put(159, "KEYA / ACCESS / KEYB");
                    titles.put(175, "KEYA / ACCESS / KEYB");
                    titles.put(191, "KEYA / ACCESS / KEYB");
                    titles.put(207, "KEYA / ACCESS / KEYB");
                    titles.put(223, "KEYA / ACCESS / KEYB");
                    titles.put(239, "KEYA / ACCESS / KEYB");
                    titles.put(255, "KEYA / ACCESS / KEYB");
                    break;

                // Pages 0–3 get these same four labels in every Ultralight and NTAG case below;
                // the cases differ only in the extra pages after them.
                case "kTechMifareUltralight":
                    titles.put(0, "UID0 - UID2 / BCC0");
                    titles.put(1, "UID3 - UDI6");
                    titles.put(2, "BCC1 / INT. / LOCK0 - LOCK1");
                    titles.put(3, "OTP0 - OTP3");
                    break;

                // Adds four labels at pages 40–43 after the common first four.
                case "kTechMifareUltralightC":
                    titles.put(0, "UID0 - UID2 / BCC0");
                    titles.put(1, "UID3 - UDI6");
                    titles.put(2, "BCC1 / INT. / LOCK0 - LOCK1");
                    titles.put(3, "OTP0 - OTP3");
                    titles.put(40, "LOCK2 - LOCK3");
                    titles.put(41, "COUNT0 - COUNT1");
                    titles.put(42, "AUTH0");
                    titles.put(43, "AUTH1");
                    break;

                // Adds only pages 40 and 41, with no CFG, PWD or PACK labels.
                case "kTechNTAG203":
                    titles.put(0, "UID0 - UID2 / BCC0");
                    titles.put(1, "UID3 - UDI6");
                    titles.put(2, "BCC1 / INT. / LOCK0 - LOCK1");
                    titles.put(3, "OTP0 - OTP3");
                    titles.put(40, "LOCK2 - LOCK3");
                    titles.put(41, "COUNT0 - COUNT1");
                    break;

                // Config labels sit at 16–19 with no LOCK2 entry, the same indices and text as
                // kTechMifareUltralightEV1v48.
                case "kTechNTAG210":
                    titles.put(0, "UID0 - UID2 / BCC0");
                    titles.put(1, "UID3 - UDI6");
                    titles.put(2, "BCC1 / INT. / LOCK0 - LOCK1");
                    titles.put(3, "OTP0 - OTP3");
                    titles.put(16, "CFG 0 (MIRROR / AUTH0)");
                    titles.put(17, "CFG 1 (ACCESS)");
                    titles.put(18, "PWD0 - PWD3");
                    titles.put(19, "PACK0 - PACK1");
                    break;

                // Only the four common pages are labelled.
                case "kTechNTAG210u":
                    titles.put(0, "UID0 - UID2 / BCC0");
                    titles.put(1, "UID3 - UDI6");
                    titles.put(2, "BCC1 / INT. / LOCK0 - LOCK1");
                    titles.put(3, "OTP0 - OTP3");
                    break;

                // LOCK2 through PACK occupy 36–40, the same indices as
                // kTechMifareUltralightEV1v128.
                case "kTechNTAG212":
                    titles.put(0, "UID0 - UID2 / BCC0");
                    titles.put(1, "UID3 - UDI6");
                    titles.put(2, "BCC1 / INT. / LOCK0 - LOCK1");
                    titles.put(3, "OTP0 - OTP3");
                    titles.put(36, "LOCK2 - LOCK4");
                    titles.put(37, "CFG 0 (MIRROR / AUTH0)");
                    titles.put(38, "CFG 1 (ACCESS)");
                    titles.put(39, "PWD0 - PWD3");
                    titles.put(40, "PACK0 - PACK1");
                    break;

                // LOCK2 through PACK occupy 40–44; kTechNTAG213TT repeats these and adds 45.
                case "kTechNTAG213":
                    titles.put(0, "UID0 - UID2 / BCC0");
                    titles.put(1, "UID3 - UDI6");
                    titles.put(2, "BCC1 / INT. / LOCK0 - LOCK1");
                    titles.put(3, "OTP0 - OTP3");
                    titles.put(40, "LOCK2 - LOCK4");
                    titles.put(41, "CFG 0 (MIRROR / AUTH0)");
                    titles.put(42, "CFG 1 (ACCESS)");
                    titles.put(43, "PWD0 - PWD3");
                    titles.put(44, "PACK0 - PACK1");
                    break;

                case "kTechNTAG213TT":
                    titles.put(0, "UID0 - UID2 / BCC0");
                    titles.put(1, "UID3 - UDI6");
                    titles.put(2, "BCC1 / INT. / LOCK0 - LOCK1");
                    titles.put(3, "OTP0 - OTP3");
                    titles.put(40, "LOCK2 - LOCK4");
                    titles.put(41, "CFG 0 (MIRROR / AUTH0)");
                    titles.put(42, "CFG 1 (ACCESS)");
                    titles.put(43, "PWD0 - PWD3");
                    titles.put(44, "PACK0 - PACK1");
                    titles.put(45, "TAG TAMPER MESSAGE");
                    break;

                // The same five labels as NTAG213, shifted to 130–134; NTAG216 shifts them again,
                // to 226–230.
                case "kTechNTAG215":
                    titles.put(0, "UID0 - UID2 / BCC0");
                    titles.put(1, "UID3 - UDI6");
                    titles.put(2, "BCC1 / INT. / LOCK0 - LOCK1");
                    titles.put(3, "OTP0 - OTP3");
                    titles.put(130, "LOCK2 - LOCK4");
                    titles.put(131, "CFG 0 (MIRROR / AUTH0)");
                    titles.put(132, "CFG 1 (ACCESS)");
                    titles.put(133, "PWD0 - PWD3");
                    titles.put(134, "PACK0 - PACK1");
                    break;

                case "kTechNTAG216":
                    titles.put(0, "UID0 - UID2 / BCC0");
                    titles.put(1, "UID3 - UDI6");
                    titles.put(2, "BCC1 / INT. / LOCK0 - LOCK1");
                    titles.put(3, "OTP0 - OTP3");
                    titles.put(226, "LOCK2 - LOCK4");
                    titles.put(227, "CFG 0 (MIRROR / AUTH0)");
                    titles.put(228, "CFG 1 (ACCESS)");
                    titles.put(229, "PWD0 - PWD3");
                    titles.put(230, "PACK0 - PACK1");
                    break;

                case "kTechMifareUltralightEV1v48":
                    titles.put(0, "UID0 - UID2 / BCC0");
                    titles.put(1, "UID3 - UDI6");
                    titles.put(2, "BCC1 / INT. / LOCK0 - LOCK1");
                    titles.put(3, "OTP0 - OTP3");
                    titles.put(16, "CFG 0 (MIRROR / AUTH0)");
                    titles.put(17, "CFG 1 (ACCESS)");
                    titles.put(18, "PWD0 - PWD3");
                    titles.put(19, "PACK0 - PACK1");
                    break;

                case "kTechMifareUltralightEV1v128":
                    titles.put(0, "UID0 - UID2 / BCC0");
                    titles.put(1, "UID3 - UDI6");
                    titles.put(2, "BCC1 / INT. / LOCK0 - LOCK1");
                    titles.put(3, "OTP0 - OTP3");
                    titles.put(36, "LOCK2 - LOCK4");
                    titles.put(37, "CFG 0 (MIRROR / AUTH0)");
                    titles.put(38, "CFG 1 (ACCESS)");
                    titles.put(39, "PWD0 - PWD3");
                    titles.put(40, "PACK0 - PACK1");
                    break;

            }

        // The map is empty when no case matched.
        return titles;
    }
}
