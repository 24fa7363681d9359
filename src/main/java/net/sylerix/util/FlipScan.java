/*
 * Scans a media file with Mio into an MDML label, then decides from filter rules stored in a Setup
 * whether the file is accepted. addSetupParameters builds the parameter tree: a FlipScan switch, a
 * filtering switch, four filter types and a list of boolean filter-rule nodes, each with a first
 * child that names the property to test. getFlipScanLabel fills the label and marks it valid or
 * failed. isAccepted walks the enabled rules; followsRule reparses the label with dom4j and hands
 * off to a check method that reads attributes by XPath. The shared nameMap lets dropdowns show
 * display names while checks turn them back into codes.
 */
package net.sylerix.util;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import net.sylerix.flip.engine.Constants;
import net.sylerix.flip.engine.License;
import net.sylerix.mdml.Document;
import net.sylerix.mdml.Element;
import net.sylerix.mdml.Label;
import net.sylerix.mdml.MdmlException;
import net.sylerix.mdml.Parameter;
import net.sylerix.mdml.Setup;
import net.sylerix.mdml.TimeValue;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.jaxen.SimpleVariableContext;

import tv.nativ.mio.Mio;
import tv.nativ.mio.context.Format;
import tv.nativ.mio.context.InterlaceFormat;
import tv.nativ.mio.context.PixelFormat;
import tv.nativ.mio.context.TelevisionStandard;
import tv.nativ.mio.format.MioFormatException;

public class FlipScan
{
	public static final String LICENSE = "FLIPSCAN";
	private static final Logger LOG = Logger.getLogger("net.sylerix.flip.engine.Monitor");
	private static final String FLIPSCAN = "FlipScan";
	/**
	 * Attribute name on the scan label that records whether extraction succeeded; getFlipScanLabel
	 * writes it and followsRule reads it, defaulting to false when absent.
	 */
	private static final String VALID = "metadata-successfully-extracted";
	/**
	 * The four values offered under this node are the ACCEPT_/REJECT_ strings below, and
	 * isAccepted compares the stored value against those same constants.
	 */
	private static final String FILTER_TYPE = "filter-type";
	private static final String FILTER_OPTION = "filter-rule";
	private static final String ACCEPT_AND = "accept files matching all parameters";
	private static final String ACCEPT_OR = "accept files matching any one parameter";
	private static final String REJECT_AND = "reject files matching all parameters";
	private static final String REJECT_OR = "reject files matching any one parameter";
	private static final String COMPARISON = "comparison";
	private static final String EQ = "equals";
	private static final String GT = "greater than";
	private static final String LT = "less than";
	private static final String GE = "greater or equal";
	private static final String LE = "less than or equal";
	/**
	 * Serves both as the description of the "failed processing" rule and as the name followsRule
	 * matches to recognise that rule, so the two uses must keep the same text.
	 */
	private static final String VALID_FILE_OPTION = "FlipScan processing failed";
	private static final String CLIP_BITRATE_OPTION = "bitrate";
	private static final String CLIP_FILESIZE_OPTION = "filesize";
	private static final String DURATION_OPTION = "duration";
	private static final String CONTAINER_FORMAT_OPTION = "container-format";
	private static final String FRAME_RATE_OPTION = "frame-rate";
	private static final String FRAME_WIDTH_OPTION = "frame-width";
	private static final String FRAME_HEIGHT_OPTION = "frame-height";
	private static final String PIXEL_ASPECT_OPTION = "pixel-aspect";
	private static final String ASPECT_RATIO_OPTION = "display-aspect";
	private static final String VIDEO_BITRATE_OPTION = "video-bitrate";
	private static final String VIDEO_CODEC_OPTION = "video-codec";
	private static final String INTERLACING_OPTION = "field-order";
	private static final String PIXEL_FORMAT_OPTION = "pixel-format";
	private static final String TELEVISION_STANDARD_OPTION = "television-standard";
	private static final String AUDIO_SAMPLE_RATE_OPTION = "audio-sample-rate";
	private static final String AUDIO_CHANNELS_OPTION = "audio-channels";
	private static final String AUDIO_BITS_PER_SAMPLE_OPTION = "bits-per-sample";
	private static final String AUDIO_BITRATE_OPTION = "audio-bitrate";
	private static final String AUDIO_LANGUAGE_OPTION = "audio-language";
	private static final String AUDIO_CODEC_OPTION = "audio-codec";
	private static final String LABEL_OPTION = "label";
	
	
	/**
	 * Computed during class initialisation from the public constants of each Mio context type, in
	 * the order Class.getFields returns them, which the platform does not guarantee; dropdown
	 * order follows it.
	 */
	private static final String [] InterlaceOptions = enumerateCodes(InterlaceFormat.class);
	private static final String [] Formats = enumerateCodes(Format.class);
	private static final String [] TVStandards = enumerateCodes(TelevisionStandard.class);
	private static final String [] PixelFormats = enumerateCodes(PixelFormat.class);
	
	/**
	 * Codes offered in the audio codec dropdown; each is shown through nameForCode, so a code with
	 * no nameMap entry, such as UNKNOWN, appears as the raw code.
	 */
	private static final String [] AudioCodecs = {"AAC","MP3","NM8","NM","MP2","AC3","WMA1","WMA2","WMA3","WMA4","WMA5","ATRC","COOK","RA14","RA28","SAMR","SIPR","SBEPCM","SLEPCM","UBEPCM","ULEPCM","ULAWPCM","ALAWPCM","FLVIMA","QTIMA","MSIMA","UNKNOWN"};
	private static final String [] VideoCodecs = {"H264","VP60","VP6A","MPG1","MPG2","WMV1","WMV2","WMV3","WVC1","DIVX","XVID","DVSD","DV25","DV50","RV10","RV20","RV30","RV40","H263","MPG4","MJPEGA","MJPEGB","PJPEG","SQV1","SQV3","UNKNOWN"};
	
	/**
	 * Three-letter language codes for the language dropdown, also shown through nameForCode, so
	 * any code lacking a map entry is displayed unchanged.
	 */
	private static final String [] LanguageCodes = new String[]{"aar","abk","afr","aka","alb","amh","ara","arg","arm","asm","ava","ave","aym","aze","bak","bam","baq","bel","ben","bih","bis","bos","bre","bul","bur","cat","cha","che","chi","chu","chv","cor","cos","cre","cze","dan","div","dut","dzo","eng","epo","est","ewe","fao","fij","fin","fre","fry","ful","geo","ger","gla","gle","glg","glv","gre","grn","guj","hat","hau","heb","her","hin","hmo","hun","ibo","ice","ido","iii","iku","ile","ina","ind","ipk","ita","jav","jpn","kal","kan","kas","kau","kaz","khm","kik","kin","kir","kom","kon","kor","kua","kur","lao","lat","lav","lim","lin","lit","ltz","lub","lug","mac","mah","mal","mao","mar","may","mlg","mlt","mol","mon","nau","nav","nbl","nde","ndo","nep","nno","nob","nor","nya","oci","oji","ori","orm","oss","pan","per","pli","pol","por","pus","que","roh","rum","run","rus","sag","san","scc","scr","sin","slo","slv","sme","smo","sna","snd","som","sot","spa","srd","ssw","sun","swa","swe","tah","tam","tat","tel","tgk","tgl","tha","tib","tir","ton","tsn","tso","tuk","tur","twi","uig","ukr","urd","uzb","ven","vie","vol","wel","wln","wol","xho","yid","yor","zha","zul"}; 
	
	/**
	 * Maps codes to display names and is also searched in reverse by codeForName, so a display
	 * name should belong to only one code for the reverse lookup to return the right one.
	 */
	private static OneToOneMap<String,String> nameMap = new OneToOneMap<String,String>();
	
	/**
	 * Static initialisers run in textual order, so the enumerated arrays above are built before
	 * this block fills nameMap and before initMio sets the isolator properties and logger levels.
	 */
	static
	{
		nameMap.put("MOV", "Quicktime Movie");
		nameMap.put("MPEG1SS", "MPEG-1 System Stream");
		nameMap.put("MPEG2PS", "MPEG-2 Program Stream");
		nameMap.put("MPEG2TS", "MPEG-2 Transport Stream");
		nameMap.put("ASF", "Windows Media ASF");
		nameMap.put("AVI", "AVI");
		nameMap.put("RM", "RealMedia");
		nameMap.put("SMILRM", "SMIL Ringtone");
		nameMap.put("SMILQT", "SMIL Quicktime");
		nameMap.put("ASX", "Windows Media ASX");
		nameMap.put("FLV", "Flash FLV");
		nameMap.put("DV", "DV Stream");
		nameMap.put("3GPP", "3GP");
		nameMap.put("3GPP2", "3GP2");
		nameMap.put("WMV", "Windows Media WMV");
		
		//Audio
		nameMap.put("AAC", "AAC Audio");
		nameMap.put("MP3", "MPEG-1 Layer 3 (mp3) Audio");
		nameMap.put("NM8", "Nelly Moser 8 Audio");
		nameMap.put("NM", "Nelly Moser Audio");
		nameMap.put("MP2", "MPEG-1 Layer 2 (mp2) Audio");
		nameMap.put("AC3", "Dolby Digital AC-3 Audio");
		nameMap.put("WMA1", "Windows Media Audio 1");
		nameMap.put("WMA2", "Windows Media Audio 2");
		nameMap.put("WMA3", "Windows Media Audio 3");
		nameMap.put("WMA4", "Windows Media Audio 4");
		nameMap.put("WMA5", "Windows Media Audio 5");
		nameMap.put("ATRC", "Real Audio (ATRC)");
		nameMap.put("COOK", "Real Audio (Cook)");
		nameMap.put("RA14", "Real Audio 1.0");
		nameMap.put("RA28", "Real Audio 2.0");
		nameMap.put("SAMR", "AMR narrow band (3GPP)");
		nameMap.put("SIPR", "Real Audio (Sipro)");
		nameMap.put("SBEPCM", "Signed, Big-Endian PCM Audio");
		nameMap.put("SLEPCM", "Signed, Little-Endian PCM Audio");
		nameMap.put("UBEPCM", "Unsigned, Big-Endian PCM Audio");
		nameMap.put("ULEPCM", "Unsigned, Little-Endian PCM Audio");
		nameMap.put("ULAWPCM", "U-Law PCM Audio");
		nameMap.put("ALAWPCM", "A-Law PCM Audio");
		nameMap.put("FLVIMA", "FLV IMA");
		nameMap.put("QTIMA", "QT IMA");
		nameMap.put("MSIMA", "MS IMA");
		
		//Video
		nameMap.put("H264", "H.264 Video");
		nameMap.put("VP60", "Flash 8 Video");
		nameMap.put("VP6A", "Flash 8 Video with Alpha");
		nameMap.put("MPG1", "MPEG-1 Video");
		nameMap.put("MPG2", "MPEG-2 Video");
		nameMap.put("WMV1", "Windows Media Video V7");
		nameMap.put("WMV2", "Windows Media Video V8");
		nameMap.put("WMV3", "Windows Media Video 9 Series");
		nameMap.put("WVC1", "VC-1");
		nameMap.put("DIVX", "DivX");
		nameMap.put("XVID", "DivX (XVID)");
		nameMap.put("DVSD", "DV Video");
		nameMap.put("DV25", "DV25 Video");
		nameMap.put("DV50", "DV50 Video");
		nameMap.put("RV10", "Real Video 1.0");
		nameMap.put("RV20", "Real Video G2");
		nameMap.put("RV30", "Real Video 8");
		nameMap.put("RV40", "Real Video 9 and 10");
		nameMap.put("H263", "H.263 Video");
		nameMap.put("MPG4", "MPEG-4 Video");
		nameMap.put("MJPEGA", "MJPEGA Video");
		nameMap.put("MJPEGB", "MJPEGB Video");
		nameMap.put("PJPEG", "PJPEG Video");
		nameMap.put("SQV1", "Sorenson 1 Video");
		nameMap.put("SQV3", "Sorenson 3 Video");
		
		//Language Codes
		nameMap.put("aar", "Afar");
		nameMap.put("abk", "Abkhazian");
		nameMap.put("afr", "Afrikaans");
		nameMap.put("aka", "Akan");
		nameMap.put("alb", "Albanian");
		nameMap.put("amh", "Amharic");
		nameMap.put("ara", "Arabic");
		nameMap.put("arg", "Aragonese");
		nameMap.put("arm", "Armenian");
		nameMap.put("asm", "Assamese");
		nameMap.put("ava", "Avaric");
		nameMap.put("ave", "Avestan");
		nameMap.put("aym", "Aymara");
		nameMap.put("aze", "Azerbaijani");
		nameMap.put("bak", "Bashkir");
		nameMap.put("bam", "Bambara");
		nameMap.put("baq", "Basque");
		nameMap.put("bel", "Belarusian");
		nameMap.put("ben", "Bengali");
		nameMap.put("bih", "Bihari");
		nameMap.put("bis", "Bislama");
		nameMap.put("bos", "Bosnian");
		nameMap.put("bre", "Breton");
		nameMap.put("bul", "Bulgarian");
		nameMap.put("bur", "Burmese");
		nameMap.put("cat", "Catalan; Valencian");
		nameMap.put("cha", "Chamorro");
		nameMap.put("che", "Chechen");
		nameMap.put("chi", "Chinese");
		nameMap.put("chu", "Church Slavic; Old Slavonic; Church Slavonic; Old Bulgarian; Old Church Slavonic");
		nameMap.put("chv", "Chuvash");
		nameMap.put("cor", "Cornish");
		nameMap.put("cos", "Corsican");
		nameMap.put("cre", "Cree");
		nameMap.put("cze", "Czech");
		nameMap.put("dan", "Danish");
		nameMap.put("div", "Divehi; Dhivehi; Maldivian");
		nameMap.put("dut", "Dutch; Flemish");
		nameMap.put("dzo", "Dzongkha");
		nameMap.put("eng", "English");
		nameMap.put("epo", "Esperanto");
		nameMap.put("est", "Estonian");
		nameMap.put("ewe", "Ewe");
		nameMap.put("fao", "Faroese");
		nameMap.put("fij", "Fijian");
		nameMap.put("fin", "Finnish");
		nameMap.put("fre", "French");
		nameMap.put("fry", "Western Frisian");
		nameMap.put("ful", "Fulah");
		nameMap.put("geo", "Georgian");
		nameMap.put("ger", "German");
		nameMap.put("gla", "Gaelic; Scottish Gaelic");
		nameMap.put("gle", "Irish");
		nameMap.put("glg", "Galician");
		nameMap.put("glv", "Manx");
		nameMap.put("gre", "Greek, Modern (1453-)");
		nameMap.put("grn", "Guarani");
		nameMap.put("guj", "Gujarati");
		nameMap.put("hat", "Haitian; Haitian Creole");
		nameMap.put("hau", "Hausa");
		nameMap.put("heb", "Hebrew");
		nameMap.put("her", "Herero");
		nameMap.put("hin", "Hindi");
		nameMap.put("hmo", "Hiri Motu");
		nameMap.put("hun", "Hungarian");
		nameMap.put("ibo", "Igbo");
		nameMap.put("ice", "Icelandic");
		nameMap.put("ido", "Ido");
		nameMap.put("iii", "Sichuan Yi");
		nameMap.put("iku", "Inuktitut");
		nameMap.put("ile", "Interlingue");
		nameMap.put("ina", "Interlingua (International Auxiliary Language Association)");
		nameMap.put("ind", "Indonesian");
		nameMap.put("ipk", "Inupiaq");
		nameMap.put("ita", "Italian");
		nameMap.put("jav", "Javanese");
		nameMap.put("jpn", "Japanese");
		nameMap.put("kal", "Kalaallisut; Greenlandic");
		nameMap.put("kan", "Kannada");
		nameMap.put("kas", "Kashmiri");
		nameMap.put("kau", "Kanuri");
		nameMap.put("kaz", "Kazakh");
		nameMap.put("khm", "Central Khmer");
		nameMap.put("kik", "Kikuyu; Gikuyu");
		nameMap.put("kin", "Kinyarwanda");
		nameMap.put("kir", "Kirghiz; Kyrgyz");
		nameMap.put("kom", "Komi");
		nameMap.put("kon", "Kongo");
		nameMap.put("kor", "Korean");
		nameMap.put("kua", "Kuanyama; Kwanyama");
		nameMap.put("kur", "Kurdish");
		nameMap.put("lao", "Lao");
		nameMap.put("lat", "Latin");
		nameMap.put("lav", "Latvian");
		nameMap.put("lim", "Limburgan; Limburger; Limburgish");
		nameMap.put("lin", "Lingala");
		nameMap.put("lit", "Lithuanian");
		nameMap.put("ltz", "Luxembourgish; Letzeburgesch");
		nameMap.put("lub", "Luba-Katanga");
		nameMap.put("lug", "Ganda");
		nameMap.put("mac", "Macedonian");
		nameMap.put("mah", "Marshallese");
		nameMap.put("mal", "Malayalam");
		nameMap.put("mao", "Maori");
		nameMap.put("mar", "Marathi");
		nameMap.put("may", "Malay");
		nameMap.put("mlg", "Malagasy");
		nameMap.put("mlt", "Maltese");
		nameMap.put("mol", "Moldavian");
		nameMap.put("mon", "Mongolian");
		nameMap.put("nau", "Nauru");
		nameMap.put("nav", "Navajo; Navaho");
		nameMap.put("nbl", "Ndebele, South; South Ndebele");
		nameMap.put("nde", "Ndebele, North; North Ndebele");
		nameMap.put("ndo", "Ndonga");
		nameMap.put("nep", "Nepali");
		nameMap.put("nno", "Norwegian Nynorsk; Nynorsk, Norwegian");
		nameMap.put("nob", "Bokm\u00e5l, Norwegian; Norwegian Bokm\u00e5l");
		nameMap.put("nor", "Norwegian");
		nameMap.put("nya", "Chichewa; Chewa; Nyanja");
		nameMap.put("oci", "Occitan (post 1500); Proven\u00e7al");
		nameMap.put("oji", "Ojibwa");
		nameMap.put("ori", "Oriya");
		nameMap.put("orm", "Oromo");
		nameMap.put("oss", "Ossetian; Ossetic");
		nameMap.put("pan", "Panjabi; Punjabi");
		nameMap.put("per", "Persian");
		nameMap.put("pli", "Pali");
		nameMap.put("pol", "Polish");
		nameMap.put("por", "Portuguese");
		nameMap.put("pus", "Pushto");
		nameMap.put("que", "Quechua");
		nameMap.put("roh", "Romansh");
		nameMap.put("rum", "Romanian");
		nameMap.put("run", "Rundi");
		nameMap.put("rus", "Russian");
		nameMap.put("sag", "Sango");
		nameMap.put("san", "Sanskrit");
		nameMap.put("scc", "Serbian");
		nameMap.put("scr", "Croatian");
		nameMap.put("sin", "Sinhala; Sinhalese");
		nameMap.put("slo", "Slovak");
		nameMap.put("slv", "Slovenian");
		nameMap.put("sme", "Northern Sami");
		nameMap.put("smo", "Samoan");
		nameMap.put("sna", "Shona");
		nameMap.put("snd", "Sindhi");
		nameMap.put("som", "Somali");
		nameMap.put("sot", "Sotho, Southern");
		nameMap.put("spa", "Spanish; Castilian");
		nameMap.put("srd", "Sardinian");
		nameMap.put("ssw", "Swati");
		nameMap.put("sun", "Sundanese");
		nameMap.put("swa", "Swahili");
		nameMap.put("swe", "Swedish");
		nameMap.put("tah", "Tahitian");
		nameMap.put("tam", "Tamil");
		nameMap.put("tat", "Tatar");
		nameMap.put("tel", "Telugu");
		nameMap.put("tgk", "Tajik");
		nameMap.put("tgl", "Tagalog");
		nameMap.put("tha", "Thai");
		nameMap.put("tib", "Tibetan");
		nameMap.put("tir", "Tigrinya");
		nameMap.put("ton", "Tonga (Tonga Islands)");
		nameMap.put("tsn", "Tswana");
		nameMap.put("tso", "Tsonga");
		nameMap.put("tuk", "Turkmen");
		nameMap.put("tur", "Turkish");
		nameMap.put("twi", "Twi");
		nameMap.put("uig", "Uighur; Uyghur");
		nameMap.put("ukr", "Ukrainian");
		nameMap.put("urd", "Urdu");
		nameMap.put("uzb", "Uzbek");
		nameMap.put("ven", "Venda");
		nameMap.put("vie", "Vietnamese");
		nameMap.put("vol", "Volap\u00fck");
		nameMap.put("wel", "Welsh");
		nameMap.put("wln", "Walloon");
		nameMap.put("wol", "Wolof");
		nameMap.put("xho", "Xhosa");
		nameMap.put("yid", "Yiddish");
		nameMap.put("yor", "Yoruba");
		nameMap.put("zha", "Zhuang; Chuang");
		nameMap.put("zul", "Zulu");
		
		//Initialize Mio
		FlipScan.initMio();
	}
	
	/**
	 * Falls back to the input when no mapping exists, e.g. "MPG2" gives "MPEG-2 Video" but
	 * "UNKNOWN" comes back as "UNKNOWN".
	 */
	public static String nameForCode(String code)
	{
		if (nameMap.containsKey(code))
		{
			return nameMap.valueForKey(code);
		}
		return code;
	}
	
	/**
	 * Inverse of nameForCode, e.g. "Dolby Digital AC-3 Audio" gives "AC3"; text that is not a
	 * known display name, including a code itself, is returned as is.
	 */
	public static String codeForName(String name)
	{
		if (nameMap.containsValue(name))
		{
			return nameMap.keyForValue(name);
		}
		return name;
	}
	
	/**
	 * Reads constants in the typesafe-enum style: each public field whose declared type is the
	 * class itself is read statically and its no-argument getCode result is collected.
	 */
	private static String[] enumerateCodes(Class enumType)
	{
		Field [] fields = enumType.getFields();
		List list = new LinkedList();
		for (int i=0; i < fields.length; i++)
		{
			try
			{
				// This type test skips public fields of other types, such as counters or helper
				// constants, that would not support getCode.
				if (fields[i].getType().equals(enumType))
				{
					Method m = enumType.getMethod("getCode", (Class[])null);
					Object value = fields[i].get(null);
					if (m != null) list.add((String)m.invoke(value,(Object[])null));
				}
			}
			catch(Exception ex)
			{
				// A field that cannot be read or whose getCode call fails is logged at fine level
				// and left out; the loop continues with the next field.
				LOG.fine("Unable to enumerate "+enumType.getName()+" codes.");
			}
		}
		
		String [] result = new String[]{};
		// Passing an empty typed array makes toArray allocate a String array of the right size; if
		// it fails, the empty array is returned.
		try {result = (String[])list.toArray(result);}catch(Exception ex){}
		
		return result;
	}
	
	/** 
	 * returns true if this FlipScan plugin is licensed.
	 */
	
	public static boolean isLicensed()
	{
		// A new License object is made and checked out on each call; nothing is cached here.
		return new License().checkout(LICENSE);
	}
	
	/**
	 * sets the System properties for invoking Mio in a seperate java process.
	 * Also sets the appropriate log4j settings.
	 */
	
	public static void initMio()
	{
		// Set the isolator properties
		System.setProperty("isolator.isolated", "true");
		
		// -Xss sets the thread stack size of the child JVM, here about two megabytes.
		System.setProperty("isolator.child.vm.arg1", "-Xss2000000");
		// The class path is wrapped in quotes so a path containing spaces stays one argument.
		System.setProperty("isolator.child.vm.arg2", "-cp \"" + System.getProperty("java.class.path") + "\"");
		
		// Set the mio classpath loggers
		org.apache.log4j.Logger logger;
		// Both library logger trees are switched OFF, so the console appender added below prints
		// nothing unless a level is later raised.
		logger = org.apache.log4j.Logger.getLogger("tv.nativ");
		logger.setLevel(Level.OFF);
		// An appender is added only when none exists, so calling initMio again does not duplicate
		// console output.
		if (!logger.getAllAppenders().hasMoreElements())
			logger.addAppender(new ConsoleAppender(new PatternLayout("%d{ABSOLUTE} %-5p [%c{1}] %m%n"), "System.err"));

		org.apache.log4j.Logger logger2;
		logger2 = org.apache.log4j.Logger.getLogger("mio");
		logger2.setLevel(Level.OFF);
		if (!logger2.getAllAppenders().hasMoreElements())
			logger2.addAppender(new ConsoleAppender(new PatternLayout("%d{ABSOLUTE} %-5p [%c{1}] %m%n"), "System.err"));
	}
	
	
	/**
	 * Adds all the FlipScan parameters to a given Setup.
	 */
	
	public static void addSetupParameters(Setup setup)
	{
		//FlipScan
		Parameter parameter = setup.addParameter(FLIPSCAN, "boolean", "Enable FlipScan", "false").addParameter("filter-enabled","boolean","Enable Filtering","false");
		// Each addParameter call here adds one choice under the same FILTER_TYPE name with a
		// different value.
		parameter.addParameter(FILTER_TYPE,"exclusive","Use Filter Rules to:",ACCEPT_AND);
		parameter.addParameter(FILTER_TYPE,"exclusive","Use Filter Rules to:",ACCEPT_OR);
		parameter.addParameter(FILTER_TYPE,"exclusive","Use Filter Rules to:",REJECT_AND);
		parameter.addParameter(FILTER_TYPE,"exclusive","Use Filter Rules to:",REJECT_OR);
		// This rule has no children; followsRule recognises it by its name and returns before
		// reading any child parameter.
		parameter.addParameter(FILTER_OPTION,"boolean",VALID_FILE_OPTION,"false");
		Parameter p1;
		//Main Filter Options
		
		//Bitrate Filter
		p1 = parameter.addParameter(FILTER_OPTION,"boolean","Movie Bitrate","false");
		// Rules that use numeric comparison add the value child first and the comparisons after,
		// because the check methods read parameters[0] as the value and need parameters[1] to be
		// named "comparison".
		p1.addParameter(CLIP_BITRATE_OPTION,"numeric","Bitrate in bits/sec","0").setAttribute("mod","1");
		addComparisons(p1);
		
		//Filesize Filter
		p1 = parameter.addParameter(FILTER_OPTION,"boolean","Movie Filesize","false");
		p1.addParameter(CLIP_FILESIZE_OPTION,"numeric","Filesize in bytes","0");
		p1.setAttribute("mod","1");
		addComparisons(p1);
		
		//Length Filter
		p1 = parameter.addParameter(FILTER_OPTION,"boolean","Movie Duration","false");
		// The default contains ':', so checkDuration reads it as a timecode; a plain number such
		// as "90" is read as seconds.
		p1.addParameter(DURATION_OPTION,"text","Duration as timecode, or seconds","00:00:00:00");
		p1.setAttribute("mod","1");
		addComparisons(p1);
		
		//Container Filter
		populateDropdown(parameter.addParameter(FILTER_OPTION,"boolean","Container Format","false"),CONTAINER_FORMAT_OPTION,"inclusive","Format",Formats);
		
		//Video Filters
		p1 = parameter.addParameter(FILTER_OPTION,"boolean","Frame Rate","false");
		// Several suggestions share one node name; checkFloatValue only reads the first child as
		// the value and the second as the comparison.
		p1.addParameter(FRAME_RATE_OPTION,"suggestive","Frame Rate","25");
		p1.addParameter(FRAME_RATE_OPTION,"suggestive","Frame Rate","29.97");
		p1.addParameter(FRAME_RATE_OPTION,"suggestive","Frame Rate","30");
		p1.addParameter(FRAME_RATE_OPTION,"suggestive","Frame Rate","50");
		p1.addParameter(FRAME_RATE_OPTION,"suggestive","Frame Rate","59.94");
		addComparisons(p1);
		
		p1 = parameter.addParameter(FILTER_OPTION,"boolean","Frame Width","false");
		p1.addParameter(FRAME_WIDTH_OPTION,"numeric","Width of the frame in pixels","0").setAttribute("mod","1");
		addComparisons(p1);
		
		p1 = parameter.addParameter(FILTER_OPTION,"boolean","Frame Height","false");
		p1.addParameter(FRAME_HEIGHT_OPTION,"numeric","Height of the frame in pixels","0").setAttribute("mod","1");
		addComparisons(p1);
		
		// Pixel and display aspect rules take no comparison; they pass when the file's ratio lies
		// within 0.01 of the entered value.
		parameter.addParameter(FILTER_OPTION,"boolean","Pixel Aspect Ratio","false").addParameter(PIXEL_ASPECT_OPTION,"text","Pixel aspect ratio","1:1");
		
		p1 = parameter.addParameter(FILTER_OPTION,"boolean","Display Aspect Ratio","false");
		p1.addParameter(ASPECT_RATIO_OPTION,"suggestive","Display Aspect Ratio","4:3");
		p1.addParameter(ASPECT_RATIO_OPTION,"suggestive","Display Aspect Ratio","5:4");
		p1.addParameter(ASPECT_RATIO_OPTION,"suggestive","Display Aspect Ratio","16:9");
		
		p1 = parameter.addParameter(FILTER_OPTION,"boolean","Video Bitrate","false");
		p1.addParameter(VIDEO_BITRATE_OPTION,"numeric","Bitrate of video stream in bits/sec","0").setAttribute("mod","1");
		addComparisons(p1);
		
		// The dropdown options are stored as display names; checkStringValue converts each back
		// with codeForName before comparing with the code in the scan.
		populateDropdown(parameter.addParameter(FILTER_OPTION,"boolean","Video Codec","false"),VIDEO_CODEC_OPTION,"inclusive","Codec",VideoCodecs);
		populateDropdown(parameter.addParameter(FILTER_OPTION,"boolean","Video Interlacing","false"),INTERLACING_OPTION,"inclusive","Interlace format",InterlaceOptions);
		populateDropdown(parameter.addParameter(FILTER_OPTION,"boolean","Pixel Format","false"),PIXEL_FORMAT_OPTION,"inclusive","Pixel format",PixelFormats);
		populateDropdown(parameter.addParameter(FILTER_OPTION,"boolean","Television Standard","false"),TELEVISION_STANDARD_OPTION,"inclusive","Type",TVStandards);
		
		//Audio Filters
		p1 = parameter.addParameter(FILTER_OPTION,"boolean","Audio Sample Rate","false");
		p1.addParameter(AUDIO_SAMPLE_RATE_OPTION,"numeric","sample rate in Hz","0").setAttribute("mod","1");
		addComparisons(p1);
		
		p1 = parameter.addParameter(FILTER_OPTION,"boolean","Number of Audio Channels","false");
		p1.addParameter(AUDIO_CHANNELS_OPTION,"numeric","channels","1").setAttribute("mod","1");
		addComparisons(p1);
		
		p1 = parameter.addParameter(FILTER_OPTION,"boolean","Audio bits per sample","false");
		p1.addParameter(AUDIO_BITS_PER_SAMPLE_OPTION,"numeric","bits/sample","0").setAttribute("mod","1");
		addComparisons(p1);
		
		p1 = parameter.addParameter(FILTER_OPTION,"boolean","Audio stream bitrate","false");
		p1.addParameter(AUDIO_BITRATE_OPTION,"numeric","bitrate","0").setAttribute("mod","1");
		addComparisons(p1);
		
		// Unlike the other dropdowns, the language rule is checked by checkStringValue with only
		// its first child's value, not by checkMultiValues.
		populateDropdown(parameter.addParameter(FILTER_OPTION,"boolean","Audio channel language","false"),AUDIO_LANGUAGE_OPTION,"suggestive","language",LanguageCodes);
		populateDropdown(parameter.addParameter(FILTER_OPTION,"boolean","Audio Codec","false"),AUDIO_CODEC_OPTION,"inclusive","codec",AudioCodecs);
		
		//Streaming Label
		p1 = parameter.addParameter(FILTER_OPTION,"boolean","Streaming Label","false");
		// followsRule sends a rule whose first child is named "matching" or "label" to checkLabel,
		// where the first child's text chooses any or all matching.
		p1.addParameter("matching","exclusive","Matching","any");
		p1.addParameter("matching","exclusive","Matching","all");
		p1.addParameter("label","text","Title","");
		p1.addParameter("label","text","Abstract","");
		p1.addParameter("label","text","Author","");
		p1.addParameter("label","text","Copyright","");
		
	}
	
	/**
	 * Adds the five operators as exclusive choices; the check methods compare the stored value
	 * against these same constants by string equality.
	 */
	private static void addComparisons(Parameter p)
	{
		p.addParameter(COMPARISON,"exclusive","Comparison",EQ);
		p.addParameter(COMPARISON,"exclusive","Comparison",GT);
		p.addParameter(COMPARISON,"exclusive","Comparison",LT);
		p.addParameter(COMPARISON,"exclusive","Comparison",GE);
		p.addParameter(COMPARISON,"exclusive","Comparison",LE);
	}
	
	/**
	 * Each option becomes a child named nodeName, carrying the display name from nameForCode
	 * rather than the raw code.
	 */
	private static void populateDropdown(Parameter p, String nodeName, String attribute, String description, String [] options)
	{
		for (int i=0; i < options.length; i++)
		{
			p.addParameter(nodeName,attribute,description,nameForCode(options[i]));
		}
	}
	
	/**
	 * returns the output of the FlipScan process to be used as a job label. 
	 */
	
	public static Label getFlipScanLabel(File file) throws MdmlException
	{
		
		net.sylerix.mdml.Document MdmlContext = null;
		
		// The returned label starts as the template from Constants; a null template is reported as
		// an MdmlException before any extraction is tried.
		Label result = Constants.getFlipScanLabel();
		if (result == null) throw new MdmlException("Could not generate empty FlipScan Label");
		
		try
		{
			// The text Mio produces for the file is parsed as an MDML document whose root is then
			// attached to the label.
			String sMdmlLabel = Mio.extract(file).toString();
			MdmlContext = new net.sylerix.mdml.Document("mediacontext",sMdmlLabel);
			// The extracted root is wrapped in a new Element tagged with the viewer class, and
			// VALID is set to true only after these steps succeed.
			Element flipscanViewerElement = new net.sylerix.mdml.Element(MdmlContext.getElement());
			flipscanViewerElement.setAttribute("type","custom");
			flipscanViewerElement.setAttribute("class","net.sylerix.ui.FlipScanViewer");
			result.setAttribute(VALID, "true");
			result.appendChild(flipscanViewerElement);
		}
		catch(Exception ex)
		{
			result.setAttribute(VALID, "false");
			String failureString = "An unknown error occurred during FlipScan Processing";
			String failureType = "unknown";
			
			// The existence test comes first, so a missing file reports fileNotFound whatever
			// exception was thrown; only an existing file can yield fileNotRecognized or unknown.
			if (!file.exists())
			{
				failureString = "FlipScan could not find file \""+file.getPath()+"\".";
				failureType = "fileNotFound";
			}
			else if (isMioFormatException(ex))
			{
				failureString = "FlipScan could not recognize the format of \""+file.getName()+"\".";
				failureType = "fileNotRecognized";
			}
			// The failure details go on a "failed" parameter with the same viewer class and a
			// failureType; the exception itself is not kept, only the message is logged.
			Parameter p = result.addParameter("failed", "processing", failureString);
			p.setAttribute("type","custom");
			p.setAttribute("class","net.sylerix.ui.FlipScanViewer");
			p.setAttribute("failureType",failureType);
			LOG.info(failureString);
		}
		
		return result;
	}
	
	/**
	 * Walks the cause chain recursively, so a MioFormatException wrapped in any number of other
	 * exceptions is still found; the chain ends when getCause returns null.
	 */
	private static boolean isMioFormatException(Throwable t)
	{
		if (t == null) return false;
		if (t instanceof MioFormatException) return true;
		return isMioFormatException(t.getCause());
	}
	
	/**
	 * returns whether or not FlipScan is enabled for a given Setup object.
	 */
	
	public static boolean isEnabled(Setup s1)
	{
		// A Setup without the FlipScan parameter counts as disabled, as does a value that cannot
		// be read as a boolean.
		Parameter p1 = s1.getParameter(FLIPSCAN);
		if (p1 != null)
		{
			return p1.getValueAsBoolean(false);
		}
		return false;
	}
	
	/**
	 * returns whether or not the file is accepted given the FlipScan 
	 * settings of the Monitor. If FlipScan or filtering is not enabled, this will return true always.
	 */
	
	public static boolean isAccepted(Setup s1, Label flipScanResult)
	{
		// Any missing or false switch on the way down falls through to accept the file.
		Parameter flipscan = s1.getParameter(FLIPSCAN);
		if (flipscan != null)
		{
			if (flipscan.getValueAsBoolean(false))
			{
				Parameter options = flipscan.getParameter("filter-enabled");
				if (options != null)
				{
					if (options.getValueAsBoolean(false))
					{
						Parameter filterType = options.getParameter(FILTER_TYPE);
						boolean AND = filterType.getValue().equals(ACCEPT_AND) || filterType.getValue().equals(REJECT_AND);
						// OR is true for both accept modes and AND for both all-parameters modes;
						// with ACCEPT_AND both are true, with REJECT_OR both are false.
						boolean OR = filterType.getValue().equals(ACCEPT_OR) || filterType.getValue().equals(ACCEPT_AND);
						Parameter [] rules = options.getParameters(FILTER_OPTION);
						
						for (int i=0; i < rules.length; i++)
						{
							if (rules[i].getValueAsBoolean(false))
							{
								boolean conformed = followsRule(rules[i],flipScanResult);
								// A rule ends the loop early when its result settles the outcome:
								// with ACCEPT_AND (AND and OR true) the first rule not followed
								// returns false; with ACCEPT_OR (OR only) the first rule followed
								// returns true.
								if (AND ^ conformed)
								{
									return OR ^ AND;
								}
							}
						}
						// Reached when no rule ended the loop early; with REJECT_AND (AND only)
						// this gives false, so a file is rejected only when every enabled rule is
						// followed, and with REJECT_OR it gives true.
						return !(OR ^ AND);
					}
				}
			}
		}
		return true;
	}
	
	private static boolean followsRule(Parameter rule, Label flipScanResult)
	{
		SAXReader r = new SAXReader();
		org.dom4j.Document d = null;
		boolean result = false;
		
		// A label without the VALID attribute counts as a failed scan.
		boolean validFile = flipScanResult.getAttributeAsBoolean(VALID,false);
		// The failed-processing rule is followed exactly when the scan failed; any other rule
		// fails for a failed scan, since there is no metadata to test.
		if (rule.getName().equals(VALID_FILE_OPTION))
		{
			LOG.fine("FlipScan failed processing is: "+Boolean.toString(!validFile));
			return !validFile;
		}
		else if (!validFile)
		{
			return false;
		}
		
		Parameter [] parameters = rule.getParameters();
		// The node name of the first child picks which property to check, and its value is the
		// entered value for rules that use only one value.
		String option = parameters[0].getNodeName();
		String valueString = parameters[0].getValue();
		
		try
		{
			// The label is serialised and reparsed so the checks can use dom4j XPath; if it cannot
			// be parsed, the rule counts as not followed.
			d = r.read(new StringReader(flipScanResult.serialize()));
		}
		catch(DocumentException ex)
		{
			return false;
		}
		
		//Main Filter Options
		if (option.equals(CLIP_BITRATE_OPTION))
		{
			// Each XPath uses valueOf, which gives the string value of the first matching node, so
			// with several streams only the first one is tested.
			result = checkIntegerValue(parameters,d,"//formatcontext/@bitrate");
		}
		else if (option.equals(CLIP_FILESIZE_OPTION))
		{
			result = checkIntegerValue(parameters,d,"//formatcontext/@filesize");
		}
		else if (option.equals(DURATION_OPTION))
		{
			result = checkDuration(parameters,d);
		}
		else if (option.equals(CONTAINER_FORMAT_OPTION))
		{
			result = checkMultiValues(parameters,d,"//formatcontext/format/@code");
		}
		
		//Video filters
		else if (option.equals(FRAME_RATE_OPTION))
		{
			result = checkFloatValue(parameters,d,"//videostreamcontexts/videostreamcontext/@framerate");
		}
		else if (option.equals(FRAME_WIDTH_OPTION))
		{
			result = checkIntegerValue(parameters,d,"//videostreamcontexts/videostreamcontext/@width");
		}
		else if (option.equals(FRAME_HEIGHT_OPTION))
		{
			result = checkIntegerValue(parameters,d,"//videostreamcontexts/videostreamcontext/@height");
		}
		else if (option.equals(PIXEL_ASPECT_OPTION))
		{
			// Aspect ratio checks use the single entered value and a tolerance instead of the
			// comparison operators.
			result = checkPixelAspectRatio(d,valueString);
		}
		else if (option.equals(ASPECT_RATIO_OPTION))
		{
			result = checkAspectRatio(d,valueString);
		}
		else if (option.equals(VIDEO_BITRATE_OPTION))
		{
			result = checkIntegerValue(parameters,d,"//videostreamcontexts/videostreamcontext/streamcontext/@bitrate");
		}
		else if (option.equals(VIDEO_CODEC_OPTION))
		{
			result = checkMultiValues(parameters,d,"//videostreamcontexts/videostreamcontext/streamcontext/codec/@code");
		}
		else if (option.equals(INTERLACING_OPTION))
		{
			result = checkMultiValues(parameters,d,"//videostreamcontexts/videostreamcontext/interlaceformat/@code");
		}
		else if (option.equals(PIXEL_FORMAT_OPTION))
		{
			result = checkMultiValues(parameters,d,"//videostreamcontexts/videostreamcontext/pixelformat/@code");
		}
		else if (option.equals(TELEVISION_STANDARD_OPTION))
		{
			result = checkMultiValues(parameters,d,"//videostreamcontexts/videostreamcontext/televisionstandard/@code");
		}
		
		//Audio Filters
		else if (option.equals(AUDIO_SAMPLE_RATE_OPTION))
		{
			result = checkIntegerValue(parameters,d,"//audiostreamcontexts/audiostreamcontext/@samplerate");
		}
		else if (option.equals(AUDIO_CHANNELS_OPTION))
		{
			result = checkIntegerValue(parameters,d,"//audiostreamcontexts/audiostreamcontext/@channels");
		}
		else if (option.equals(AUDIO_BITS_PER_SAMPLE_OPTION))
		{
			result = checkIntegerValue(parameters,d,"//audiostreamcontexts/audiostreamcontext/@bitspersample");
		}
		else if (option.equals(AUDIO_BITRATE_OPTION))
		{
			result = checkIntegerValue(parameters,d,"//audiostreamcontexts/audiostreamcontext/streamcontext/@bitrate");
		}
		else if (option.equals(AUDIO_LANGUAGE_OPTION))
		{
			result = checkStringValue(d,valueString,"//audiostreamcontexts/audiostreamcontext/streamcontext/@language");
		}
		else if (option.equals(AUDIO_CODEC_OPTION))
		{
			result = checkMultiValues(parameters,d,"//audiostreamcontexts/audiostreamcontext/streamcontext/codec/@code");
		}
		else if (option.equals(LABEL_OPTION) || option.equals("matching"))
		{
			// A first child whose name matches none of the options leaves result false, so such a
			// rule is never followed.
			result = checkLabel(parameters,d);
		}
		
		if (result)
		{
			LOG.fine("FlipScan: rule \""+option+"\" passed");
		}
		else
		{
			LOG.fine("FlipScan: rule \""+option+"\" did not pass");
		}
		
		return result;
	}
	

	/**
	 * The duration attribute is parsed as a long without a catch, so an empty or non-numeric
	 * attribute ends the call with a NumberFormatException.
	 */
	private static boolean checkDuration(Parameter [] parameters, org.dom4j.Document d)
	{
		boolean result = false;
		
		if (d != null)
		{
			long duration = Long.parseLong(d.valueOf("//formatcontext/@duration"));
			
			// The entered duration comes from the first child's toString rather than getValue.
			String option = parameters[0].toString();
			long value = 0L;
			// Timecode input is converted with TimeValue; otherwise the number is taken as seconds
			// and scaled by 1,000,000, e.g. "2.5" becomes 2,500,000, which is then compared
			// directly with the file's duration attribute.
			if (option.indexOf(':') > -1)
			{
				// Any "@rate" suffix the user typed is dropped so the first video stream's frame
				// rate is always the one appended.
				if (option.indexOf('@') > -1)
				{
					option = option.substring(0,option.indexOf('@'));
				}
				String valueString = option+'@'+d.valueOf("//videostreamcontext/@framerate");
				// TimeValue.getTime is divided by 10 to bring it to the same scale as the seconds
				// branch.
				value = new TimeValue(valueString).getTime() / 10;
			}
			else
			{
				//in seconds
				value = Math.round(Float.parseFloat(option)*1000000.0F);
				
			}
			
			
			// Without a second child named "comparison", or with an unknown operator, the result
			// stays false.
			Parameter comparison = parameters[1];
			if ((comparison != null) && (comparison.getNodeName().equals(COMPARISON)))
			{
				String comporator = comparison.getValue();
				if (comporator.equals(EQ))
				{
					result = (duration == value);
				}
				else if (comporator.equals(GT))
				{
					result = (duration > value);
				}
				else if (comporator.equals(LT))
				{
					result = (duration < value);
				}
				else if (comporator.equals(LE))
				{
					result = (duration <= value);
				}
				else if (comporator.equals(GE))
				{
					result = (duration >= value);
				}
			}
			
		}
		
		return result;
	}
	
	private static boolean checkIntegerValue(Parameter [] parameters, org.dom4j.Document d, String path)
	{
		boolean result = false;
		
		// The entered value is rounded to the nearest whole number, e.g. 1500.6 gives 1501.
		long value = Math.round(parameters[0].getValueAsDouble());
		Parameter comparison = parameters[1];
		String flipScanResultValue = d.valueOf(path);
		
		// When the scan has no such attribute, the rule fails for every operator.
		if (flipScanResultValue == null || flipScanResultValue.equals("")) return false;
		
		// Both values are longs so that file sizes over Integer.MAX_VALUE fit.
		long resultValue = Long.parseLong(flipScanResultValue);
		
		if ((comparison != null) && (comparison.getNodeName().equals(COMPARISON)))
		{
			String comporator = comparison.getValue();
			if (comporator.equals(EQ))
			{
				result = (resultValue == value);
			}
			else if (comporator.equals(GT))
			{
				result = (resultValue > value);
			}
			else if (comporator.equals(LT))
			{
				result = (resultValue < value);
			}
			else if (comporator.equals(LE))
			{
				result = (resultValue <= value);
			}
			else if (comporator.equals(GE))
			{
				result = (resultValue >= value);
			}
		}
		
		return result;
	}
	
	private static boolean checkFloatValue(Parameter [] parameters, org.dom4j.Document d, String path)
	{
		boolean result = false;
		
		float value = parameters[0].getValueAsFloat();
		Parameter comparison = parameters[1];
		
		String flipScanResultValue = d.valueOf(path);
		if (flipScanResultValue == null || flipScanResultValue.equals("")) return false;
		
		// A non-empty attribute that is not a number ends the call with a NumberFormatException,
		// which is not caught here.
		float resultValue = Float.parseFloat(flipScanResultValue);
		
		if ((comparison != null) && (comparison.getNodeName().equals(COMPARISON)))
		{
			String comporator = comparison.getValue();
			if (comporator.equals(EQ))
			{
				// Equality is exact float equality, so "29.97" entered and "29.97" scanned match,
				// but a rate stored as 29.969 does not.
				result = (resultValue == value);
			}
			else if (comporator.equals(GT))
			{
				result = (resultValue > value);
			}
			else if (comporator.equals(LT))
			{
				result = (resultValue < value);
			}
			else if (comporator.equals(LE))
			{
				result = (resultValue <= value);
			}
			else if (comporator.equals(GE))
			{
				result = (resultValue >= value);
			}
		}
		
		return result;
	}
	
	private static boolean checkMultiValues(Parameter [] parameters, org.dom4j.Document d, String path)
	{
		boolean result = false;
		if ((parameters == null) || (d == null) || (path == null))
		{
			return result;
		}
		
		int i = 0;
		// Each child's value is tried in turn and the loop stops at the first match, so the rule
		// is followed when any listed option equals the scanned code.
		while (!result && (i < parameters.length))
		{
			result = checkStringValue(d,parameters[i].getValue(),path);
			i ++;
		}
		
		return result;
	}
	
	private static boolean checkStringValue(org.dom4j.Document d, String value, String path)
	{
		if ((d == null) || (path == null) || (value == null))
		{
			return false;
		}
		
		// The display name is turned back into its code, e.g. "H.264 Video" becomes "H264", so it
		// can be compared with the code attribute in the scan.
		value = codeForName(value);
		String flipScanResultValue = d.valueOf(path);
		if ((flipScanResultValue != null) && (flipScanResultValue.equals(value)))
		{
			return true;
		}
		return false;
	}
	
	private static boolean checkAspectRatio(org.dom4j.Document d, String ar)
	{
		float desired = 0f;
		try
		{
			desired = parseAspect(ar);
			
			// Missing attributes make selectSingleNode return null and the resulting exception
			// lands in the catch below, so the rule fails; ".//" takes the first video stream
			// found.
			float par = Float.parseFloat(d.selectSingleNode(".//videostreamcontext/@pixelaspectratio").getStringValue());
			int height = Integer.parseInt(d.selectSingleNode(".//videostreamcontext/@height").getStringValue());
			int width = Integer.parseInt(d.selectSingleNode(".//videostreamcontext/@width").getStringValue());
			// Display aspect is pixel aspect times width over height, e.g. 1.0 × 640 / 480 =
			// 1.333, which is within 0.01 of "4:3" parsed as 1.3333.
			float dar = (par*width)/height;
			if (Math.abs(dar-desired) < 0.01)
			{
				return true;
			}
		}
		catch(Exception ex)
		{}
		return false;
	}
	
	private static boolean checkPixelAspectRatio(org.dom4j.Document d, String ar)
	{
		float desired = 0f;
		// An empty attribute makes parseFloat throw, which the catch turns into a failed rule.
		String par = d.valueOf("//videostreamcontexts/videostreamcontext/@pixelaspectratio");
		try
		{
			desired = parseAspect(ar);
			return Math.abs(desired - Float.parseFloat(par)) < 0.01;
		}
		catch(Exception ex)
		{}
		return false;
	}
	
	/**
	 * Accepts either "w:h" with whole numbers, e.g. "16:9" gives 1.777, or a plain decimal such as
	 * "1.5"; a decimal part inside a ratio, as in "1.5:1", throws NumberFormatException.
	 */
	private static float parseAspect(String s) throws NumberFormatException
	{
		if (s.indexOf(':') > -1)
		{
			String ratio1 = s.substring(0,s.indexOf(':'));
			String ratio2 = s.substring(s.indexOf(':')+1);
			// Multiplying by 1f makes the division a float division, so "4:3" gives 1.333 rather
			// than 1.
			return 1f*Integer.parseInt(ratio1)/Integer.parseInt(ratio2);
		}
		return Float.parseFloat(s);
	}
	
	private static boolean checkLabel(Parameter [] parameters, org.dom4j.Document d)
	{
		boolean result = false;
		// The first child's text selects the mode: "any" as written, and any other text means all.
		String junction = parameters[0].getText();
		if (junction.equals("any"))
		{
			result = false;
			for (int i=1; i < parameters.length;i++)
			{
				String name = parameters[i].getAttribute("name");
				String value = parameters[i].getText();
				Node n = selectLabel(d, name, value);
				// In any mode an empty value never counts, and the loop does not stop early; one
				// filled-in label found by name and value makes the rule pass.
				if (!"".equals(value) && (n != null)) result = true;
			}
		}
		else //all
		{
			// In all mode every remaining child must have a non-empty value and a matching label,
			// so one empty field makes the whole rule fail.
			result = true;
			for (int i=1; i < parameters.length;i++)
			{
				String name = parameters[i].getAttribute("name");
				String value = parameters[i].getText();
				Node n = selectLabel(d, name, value);
				if ("".equals(value) || (n == null)) result = false;
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the first label element whose name and value attributes both match exactly;
	 * String.valueOf turns a null argument into the text "null".
	 */
	private static Node selectLabel(org.dom4j.Document d, String name, String value)
	{
		// name and value are bound as XPath variables so quotes in them cannot alter the query
		XPath xpath = d.createXPath("//labelcontext/labels/label[@name=$name][@value=$value]");
		SimpleVariableContext variables = new SimpleVariableContext();
		variables.setVariableValue("name", String.valueOf(name));
		variables.setVariableValue("value", String.valueOf(value));
		xpath.setVariableContext(variables);
		return xpath.selectSingleNode(d);
	}
	
}
