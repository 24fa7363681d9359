package net.sylerix.flip.engine;

import java.util.logging.Level;
import java.util.logging.Logger;

import net.sylerix.mdml.MdmlException;
import net.sylerix.mdml.Parameter;

/**
 * Holds constants and factory methods only; everything is static, so nothing here needs an
 * instance.
 */
public class Constants
{
    /**
     * Identifier strings for tracks. WAVEFORM holds the same value as Label.AUDIO_LEVEL, so the
     * two are interchangeable wherever only the string is compared.
     */
    public interface Track
    {
        public static final String KEYFRAME = "{936BEDF6-61F0-4521-B2C5-92880C3D805F}";
        public static final String WAVEFORM = "{9B0D354C-AB87-4b48-91AA-5BFF96F1192A}";
        public static final String CAPTION = "{6CB8FC6B-1E21-4b80-A9AE-6FAA8910083A}";
   }

    /**
     * Identifier strings for metadata labels, some of which have a matching factory below. This
     * nested Label shadows the imported name net.sylerix.mdml.Label inside the class, which is why
     * every factory writes that type out in full.
     */
    public interface Label
    {
        public static final String STREAMING = "{B475ABFC-C268-4CFF-BCE4-590AC19BEBF6}";
        /**
         * COMMERCIAL and SPOT hold the same string, so either constant matches the label that
         * getSpotLabel builds.
         */
        public static final String COMMERCIAL = "{09657B42-86F4-40af-A608-239B218651EB}";
        public static final String SPOT = "{09657B42-86F4-40af-A608-239B218651EB}";
        public static final String NEWS = "{91BD68F8-2111-452a-A6A8-017704E90FEC}";
        public static final String HOUSE = "{6ED441E8-F73B-428b-B30A-C718666EC199}";
        public static final String REVIEW = "{ED4ABE3E-410E-4d78-B960-BCECA6E95156}";
        /**
         * Same value as Track.WAVEFORM.
         */
        public static final String AUDIO_LEVEL = "{9B0D354C-AB87-4b48-91AA-5BFF96F1192A}";
        public static final String TIMECODE = "{1F3C112C-744A-4763-8914-1B1B622B5E86}";
        public static final String PLAYBACK = "{DED3C9D7-7BF4-40cf-A3E6-473742A8757E}";
        public static final String FLORICAL_INFO = "{CE11C7C1-F38B-4986-8D5C-2C925031D015}";
        public static final String SLATE_PLAYBACK = "{4EE9B2AE-B606-4e46-8AE3-B41DC404507A}";
        public static final String SPOT_PLAYBACK = "{E30C9F78-C0D5-44ef-AAFA-160909B7FC10}";
        public static final String SLATE_SPOT_ERROR_REPORT = "{8F733DF0-C125-48ee-B5DE-0F42297A9104}";
        public static final String GRAPHICS_FACTORY = "{05B397F2-4E15-4e21-8861-89B3D346C611}";
        public static final String METADATA = "{B75EC5C6-4FDC-4692-A2EF-ADF743A45CA6}";
        /**
         * A display name rather than an identifier; it equals the name that getMetaDataLabel sets.
         */
        public static final String METADATA_LABEL = "General Metadata";
        public static final String FLIPSCAN = "{78576198-4CF2-11DC-8314-0800200C9A66}";
        public static final String CHECKSUM = "{C53F7A50-28A8-11DB-A98B-0800200C9A66}";
        public static final String PIPELINE_METADATA = "{C9E5D677-FE31-419f-A831-F673E4346318}";
        public static final String SLATE_URL = "{5F510D30-58AF-11DB-B0DE-0800200C9A66}";
        public static final String SEACHANGE_MVL = "{35FE8350-F75C-11DB-8314-0800200C9A66}";
        public static final String AKAMAI = "{5B638C30-C08B-11DC-95FF-0800200C9A66}";
        public static final String SIDECAR_FILE = "{131A8020-D604-11DD-AD8B-0800200C9A66}";
        public static final String AVID_SEND_TO_PLAYBACK = "{FB340F97-5658-44d4-AF5F-2032BF7457FC}";
        public static final String PATHFIRE_SYNDICATION = "{2C7D5210-1FD1-11DE-8C30-0800200C9A66}";    
    }

    /**
     * The three accepted values for the recovery setting; they are the same words listed in the
     * description text in getRecoverySetting.
     */
    public interface RecoverySetting
    {
        public static final String ENABLED = "on";
        public static final String DISABLED = "off";
        public static final String REGISTRY = "registry";
    }

    /**
     * The identifier literal equals Label.PLAYBACK; if one changes, the other must change too, or
     * lookups by the constant will miss labels built here. Any failure from the mdml setters
     * propagates to the caller as MdmlException.
     */
    public static net.sylerix.mdml.Label getPlaybackLabel() throws MdmlException
    {
        net.sylerix.mdml.Label playback = new net.sylerix.mdml.Label();
        playback.setUuid("{DED3C9D7-7BF4-40cf-A3E6-473742A8757E}");
        playback.setName("Playback/Trim");
        playback.setDescription("Controls the displayable portion of the associated media content.");
        playback.setCopyright("Copyright (c) 2001, Example Media Inc.");

        // The editor parameter is a dialog whose class attribute names the UI class to open. start
        // and end are added under the editor rather than the label, so they belong to that dialog.
        Parameter editor = playback.addParameter("editor", "dialog", "Playback Editor", "");
        editor.setAttribute("class", "net.sylerix.ui.PlaybackDialog");
        editor.addParameter("start", "time", "Start Time (inclusive)", "");
        editor.addParameter("end", "time", "End Time (exclusive)", "");
        return playback;
    }

    /**
     * Same pattern as the playback label, except the editor dialog carries no nested parameters.
     * The literal equals Label.GRAPHICS_FACTORY.
     */
    public static net.sylerix.mdml.Label getGraphicsFactoryLabel() throws MdmlException
    {
        net.sylerix.mdml.Label graphicsFactory = new net.sylerix.mdml.Label();
        graphicsFactory.setUuid("{05B397F2-4E15-4e21-8861-89B3D346C611}");
        graphicsFactory.setName("Graphics Factory");
        graphicsFactory.setDescription("Contains information used by Graphics Factory during processing of media content.");
        graphicsFactory.setCopyright("Copyright (c) 2006, Example Media Inc.");
        Parameter editor = graphicsFactory.addParameter("editor", "dialog", "Graphics Factory Editor", "");
        editor.setAttribute("class", "net.sylerix.ui.GraphicsFactoryDialog");

        return graphicsFactory;
    }

    /**
     * The literal equals both Label.SPOT and Label.COMMERCIAL. Every parameter is a top-level text
     * field with an empty default, except duration, which uses the time type.
     */
    public static net.sylerix.mdml.Label getSpotLabel() throws MdmlException
    {
        net.sylerix.mdml.Label spot = new net.sylerix.mdml.Label();
        spot.setUuid("{09657B42-86F4-40af-A608-239B218651EB}");
        spot.setName("Spot");
        spot.setDescription("Contains information commonly associated with commercial media content (spots).");
        spot.setCopyright("Copyright (c) 2002, Example Media Inc.");
        spot.addParameter("isci", "text", "ISCI Identifier", "");
        spot.addParameter("title", "text", "Title", "");
        spot.addParameter("client", "text", "Client", "");
        spot.addParameter("agency", "text", "Agency", "");
        spot.addParameter("product", "text", "Product Name/Info", "");
        spot.addParameter("duration", "time", "Duration", "");
        spot.addParameter("spot_description", "text", "Media Description", "");
        spot.addParameter("spot_type", "text", "Spot Type", "");      
        return spot;
    }

    /**
     * The single text parameter shares the name house with the label itself, but it sits at the
     * parameter level, not the label level.
     */
    public static net.sylerix.mdml.Label getHouseLabel() throws MdmlException
    {
        net.sylerix.mdml.Label house = new net.sylerix.mdml.Label();
        house.setUuid("{6ED441E8-F73B-428b-B30A-C718666EC199}");
        house.setName("House");
        house.setDescription("Contains the local or 'house' identifier associated with a media asset.");
        house.setCopyright("Copyright (c) 2002, Example Media Inc.");
        house.addParameter("house", "text", "House Identifier", "");
        return house;
    }

    /**
     * The literal equals Label.NEWS. Text, date and time fields are added in display order,
     * followed by a fixed set of category choices.
     */
    public static net.sylerix.mdml.Label getNewsLabel() throws MdmlException
    {
        net.sylerix.mdml.Label news = new net.sylerix.mdml.Label();
        news.setUuid("{91BD68F8-2111-452a-A6A8-017704E90FEC}");
        news.setName("News");
        news.setDescription("Contains information commonly associated with news content.");
        news.setCopyright("Copyright (c) 2002, Example Media Inc.");
        news.addParameter("story", "text", "Story Identifier", "");
        news.addParameter("title", "text", "Title/Slug", "");
        news.addParameter("agency", "text", "Agency", "");
        news.addParameter("created", "date", "Created Date", "");
        news.addParameter("synopsis", "text", "Synopsis", "");
        news.addParameter("script", "text", "Script", "");
        // These four calls share the name category and the inclusive type and differ only in the
        // last argument, giving one entry per category value. For example, adding another category
        // means adding a fifth call in the same form.
        news.addParameter("category", "inclusive", "Categories", "Headline");
        news.addParameter("category", "inclusive", "Categories", "Business");
        news.addParameter("category", "inclusive", "Categories", "Technology");
        news.addParameter("category", "inclusive", "Categories", "Sports");
        news.addParameter("duration", "time", "Duration", "");
        return news;
    }

    /**
     * The literal equals Label.REVIEW. The review status is built as two exclusive entries named
     * review, Accepted and Rejected.
     */
    public static net.sylerix.mdml.Label getReviewLabel() throws MdmlException
    {
        net.sylerix.mdml.Label review = new net.sylerix.mdml.Label();
        review.setUuid("{ED4ABE3E-410E-4d78-B960-BCECA6E95156}");
        review.setName("Review");
        review.setDescription("Contains the review status of the content.");
        review.setCopyright("Copyright (c) 2002, Example Media Inc.");
        review.addParameter("name", "text", "Reviewed By", "");
        review.addParameter("date", "date", "Date", "");
        review.addParameter("review", "exclusive", "Review Status", "Accepted");
        // The Rejected entry is kept so that reason can be nested under it. Because of that,
        // reason is attached only to that choice, not to Accepted or to the label as a whole.
        Parameter rejected = review.addParameter("review", "exclusive", "Review Status", "Rejected");
        rejected.addParameter("reason", "text", "Reason", "");
        return review;
    }

    /**
     * The literal equals Label.STREAMING. The label holds six text fields with empty defaults and
     * no editor parameter.
     */
    public static net.sylerix.mdml.Label getStreamingLabel() throws MdmlException
    {
        net.sylerix.mdml.Label streaming = new net.sylerix.mdml.Label();
        streaming.setUuid("{B475ABFC-C268-4CFF-BCE4-590AC19BEBF6}");
        streaming.setName("Streaming");
        streaming.setDescription("Captures metadata information commonly used in redirector files (RAM, SMIL, ASX, etc.).");
        streaming.setCopyright("Copyright (c) 2001, Example Media Inc.");
        streaming.addParameter("author", "text", "Author", "");
        streaming.addParameter("title", "text", "Title", "");
        streaming.addParameter("abstract", "text", "Abstract", "");
        streaming.addParameter("copyright", "text", "Copyright", "");
        streaming.addParameter("rating", "text", "Rating", "");
        streaming.addParameter("moreinfo", "text", "More Info URL", "");
        return streaming;
    }

    /**
     * The literal equals Label.FLORICAL_INFO. The single text field is meant to carry the
     * identifier of a transfer request.
     */
    public static net.sylerix.mdml.Label getFloricalLabel() throws MdmlException
    {
        net.sylerix.mdml.Label florical = new net.sylerix.mdml.Label();
        florical.setUuid("{CE11C7C1-F38B-4986-8D5C-2C925031D015}");
        florical.setName("Florical");
        florical.setDescription("Contains information necessary to communicate with Florical " +
                "Automation System.");
        florical.setCopyright("Copyright (c) 2003, Example Media Inc.");
        florical.addParameter("uuid", "text", "UUID of Transfer Request", "");
        return florical;
    }
    
    /**
     * Unlike most factories here, this one reads its identifier from Label.METADATA, so it cannot
     * drift from the constant. The name it sets equals Label.METADATA_LABEL.
     */
    public static net.sylerix.mdml.Label getMetaDataLabel() throws MdmlException
    {
        net.sylerix.mdml.Label metaData = new net.sylerix.mdml.Label();
        metaData.setUuid(Label.METADATA);
        metaData.setName("General Metadata");
        metaData.setDescription("Provides a Standard Metadata Label which can contain any other label and will try to load the \"Metadata Editor\"");
        metaData.setCopyright("Copyright (c) 2006, Example Media Inc.");
        
        // A parameter of type custom whose class attribute names the editor component, in the same
        // way the dialog parameters above name their UI classes.
        Parameter p = metaData.addParameter("metadata", "custom", "Metadata Editor", "");
        p.setAttribute("class", "net.sylerix.ui.custom.MetaDataEditor");
        
        return metaData;
    }
    
    public static net.sylerix.mdml.Label getFlipScanLabel() throws MdmlException
    {
        net.sylerix.mdml.Label flipScan = new net.sylerix.mdml.Label();
        flipScan.setUuid(Label.FLIPSCAN);
        flipScan.setName("FlipScan Metadata");
        flipScan.setDescription("Contains metadata extracted by FlipScan");
        flipScan.setCopyright("Copyright (c) 2007, Example Media Inc.");
        
        return flipScan;
    }

    /**
     * Reads Label.AKAMAI and adds no parameters, so the label starts empty.
     */
    public static net.sylerix.mdml.Label getAkamaiLabel() throws MdmlException
    {
        net.sylerix.mdml.Label label = new net.sylerix.mdml.Label();
        label.setUuid(Label.AKAMAI);
        label.setName("Akamai Metadata");
        label.setDescription("Contains the Akamai Stream OS Metadata");
        label.setCopyright("Copyright (c) 2008, Example Media Inc.");
        
        return label;
    }    

    /**
     * The literal equals Label.SIDECAR_FILE. The one text field holds the path as a string, and
     * nothing here checks that the path exists.
     */
    public static net.sylerix.mdml.Label getSideCarLabel() throws MdmlException
    {
        net.sylerix.mdml.Label label = new net.sylerix.mdml.Label();
        label.setUuid("{131A8020-D604-11DD-AD8B-0800200C9A66}");
        label.setName("Sidecar File");
        label.setDescription("Contains the fully qualified path to any files associated with media files picked up by a Monitor.");
        label.setCopyright("Copyright (c) 2008, Example Media Inc.");
        
        label.addParameter("sidecarFile", "text", "Side-Car File Path", "");
 
        return label;
    }
    
    /**
     * Reads Label.CHECKSUM and adds no parameters; per its description, the checksums are stored
     * in it elsewhere.
     */
    public static net.sylerix.mdml.Label getCheckSumLabel() throws MdmlException
    {
        net.sylerix.mdml.Label label = new net.sylerix.mdml.Label();
        label.setUuid(Label.CHECKSUM);
        label.setName("Checksum(s)");
        label.setDescription("Provides a label to store the checksums for each file found in the parcel element.");
        label.setCopyright("Copyright (c) 2006, Example Media Inc.");
        
        return label;
    }
    
	/**
	 * The literal equals Label.SLATE_URL. It has a single text field for the URL, and nothing here
	 * checks the URL's format.
	 */
	public static net.sylerix.mdml.Label getSlateUrlLabel() throws MdmlException {

		net.sylerix.mdml.Label label = new net.sylerix.mdml.Label();
		label.setUuid("{5F510D30-58AF-11DB-B0DE-0800200C9A66}");
		label.setName("SlateUrl");
		label.setDescription("Contains the URL for the Slate clip on the FastChannel server.");
		label.setCopyright("Copyright (c) 2006, Example Media Inc.");

		label.addParameter("slateUrl", "text",
				"FastChannel Slate URL", "");

		return label;
	}
		
    /**
     * The literal equals Label.SEACHANGE_MVL. Parameter names here start with capitals, unlike the
     * other factories, so lookups by name must match that case.
     */
    public static net.sylerix.mdml.Label getSeaChangeLabel() throws MdmlException {

        net.sylerix.mdml.Label label = new net.sylerix.mdml.Label();
        label.setUuid("{35FE8350-F75C-11DB-8314-0800200C9A66}");
        label.setName("Seachange MVL");
        label.setDescription("Contains information required for import of a file into the Seachange MVL.");
        label.setCopyright("Copyright (c) 2007, Example Media Inc.");

        label.addParameter("VideoID", "text", "Video Identifier", "");
        label.addParameter("Description", "text", "Description", "");
        label.addParameter("Code", "text", "Code", "");
        label.addParameter("Expiration", "date", "Expiration", "");
        // These four fields use the numeric type. Duration is counted in frames, as its display
        // text says, unlike the time-typed durations in the spot and news labels.
        label.addParameter("Value", "numeric", "Value", "");
        label.addParameter("FrameRate", "numeric", "FrameRate", "");
        label.addParameter("Bitrate", "numeric", "Bitrate", "");
        label.addParameter("Duration", "numeric", "Duration (Frames)", "");
        return label;
    } 
    
	/**
	 * Returns a new Parameter on each call, or null if its construction throws. The logger is used
	 * only in the failure case, so callers must check for null before using the result.
	 */
	public static Parameter getRecoverySetting(Logger logger) {
		Parameter result = null;
		try {
			// The description text lists the same three words as RecoverySetting, so changing
			// either one means updating the other to keep them consistent.
			result = new Parameter("Recover Jobs", "/net/sylerix/flip/engine", "recover",
					"text",
					"This setting controls whether in-progress jobs will be recovered when the FlipEngine service is restarted. Valid settings include:\n" + 
					"\"on\" - jobs will be recovered.\n" +  
					"\"off\" - jobs will be set to 'failed' status.\n" +  
					"\"registry\" - recovery at each stage in the workflow will be controlled by individual registry settings." );
		}
		catch (MdmlException e) {
			// The exception is logged at SEVERE and not rethrown, so the method still returns
			// normally, with result left null.
			logger.log(Level.SEVERE, "Error getting recover settings: ", e);
		}
		return result;
	}       

	/**
	 * Reads Label.PATHFIRE_SYNDICATION, like the metadata and checksum factories, and adds no
	 * parameters.
	 */
	public static net.sylerix.mdml.Label getPathfireSyndicationLabel() throws MdmlException {

		net.sylerix.mdml.Label label = new net.sylerix.mdml.Label();
		label.setUuid(Label.PATHFIRE_SYNDICATION);
		label.setName("Syndication");
		label.setDescription("Contains the Pathfire Syndication metadata.");
		label.setCopyright("Copyright (c) 2009, Example Media Inc.");

		return label;
	}    

 }
