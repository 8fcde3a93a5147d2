/*
 * Resolves a file or file name to a MIME type string and sorts that string into document and media
 * categories. getMimeType first asks the platform MimeTypeMap using the lowercased extension. If
 * that gives nothing, it uses the extension table filled in the static initializer, and after that
 * it returns "unknown"; directories return "folder" before any lookup. The is* predicates come in
 * pairs: the File form resolves the type and hands it to the String form, which checks for a
 * document type by exact, case-insensitive equality or for a media family by prefix. getOpenType
 * turns a type into an OPEN_* code, and getMetaDbSummaryTypeParam turns that code into a category
 * word, so the usual chain is file, then type, then code, then word. All state is static, and
 * outside the static initializer the table is only read.
 */
package com.selrovik.common.utils;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MimeTypeUtils {

    /**
     * Private, so no instance can be created from outside; the class has no instance state, and
     * every member is reached through the class name.
     */
    private MimeTypeUtils() {
    }

    /**
     * Written by toUnderLineMime in place of each character that appears in RELACE_CHAR_ARRAY.
     */
    private static final char UNDERLINE = '_';
    /**
     * The three separators that toUnderLineMime replaces with UNDERLINE; their order in the array
     * does not change the output, because any match leads to the same replacement.
     */
    private static final char[] RELACE_CHAR_ARRAY = new char[]{'/', '-', '.'};

    // Fallback extension-to-mime table for types the system MimeTypeMap does not know
    private static final Map<String, String> MIME_TYPE_MAP = new HashMap<>();

    /**
     * isPDF, isDOC and isTXT compare these document types with the whole resolved type, ignoring
     * case, so "APPLICATION/PDF" matches TYPE_PDF but "application/pdf; charset=x" does not.
     */
    public final static String TYPE_PDF = "application/pdf";
    public final static String TYPE_DOC = "application/msword";
    public final static String TYPE_TXT = "text/plain";

    /**
     * Same string as the table value for the "pages" extension, so isPAGES(File) succeeds when
     * resolution for that extension falls through to the table; if the platform map answers first
     * with a different string, the comparison fails.
     */
    public final static String TYPE_PAGES = "application/x-iwork-pages-sffpages";

    /**
     * These are family prefixes, not full types: isAudio, isVideo, isImage and canScanBySystem
     * test the start of the type with startsWith, which is case-sensitive, so "audio/midi" and
     * "audio/x-wav" both count as audio while "Audio/midi" would not.
     */
    public final static String TYPE_AUDIO = "audio";
    public final static String TYPE_VIDEO = "video";
    public final static String TYPE_IMAGE = "image";

    /**
     * Category words returned by getMetaDbSummaryTypeParam, one for each media OPEN_* code; for
     * example OPEN_AUDIO yields "music" and OPEN_IMAGE yields "photos".
     */
    public final static String META_DB_SUMMARY_TYPE_AUDIO = "music";
    public final static String META_DB_SUMMARY_TYPE_VIDEO = "videos";
    public final static String META_DB_SUMMARY_TYPE_IMAGE = "photos";

    static {
        // numbers：Apple office data format
        MIME_TYPE_MAP.put("numbers",      "application/x-iwork-numbers-sffnumbers");
        // Every key is a lowercase extension without a dot, to match the lowercased extension that
        // getMimeType builds. HashMap keeps only the last value put for a key, so adding an
        // extension again replaces its earlier type.
        MIME_TYPE_MAP.put("pages",        "application/x-iwork-pages-sffpages");
        // keynote format
        MIME_TYPE_MAP.put("key",          "application/x-iWork-keynote-sffkey");
        // A lookup uses the exact lowercased extension, with no prefix or partial matching, so
        // each spelling of an extension needs its own entry.
        MIME_TYPE_MAP.put("keynote",      "application/x-iWork-keynote-sffke");

        // The start of each value decides how it is classified later: "video/3gpp" starts with
        // "video", so a ".3gp" name resolved through this table gives OPEN_VIDEO from getOpenType
        // and then "videos" from getMetaDbSummaryTypeParam.
        MIME_TYPE_MAP.put("3gp",          "video/3gpp");
        MIME_TYPE_MAP.put("aab",          "application/x-authoware-bin");
        MIME_TYPE_MAP.put("aam",          "application/x-authoware-map");
        MIME_TYPE_MAP.put("aas",          "application/x-authoware-seg");
        MIME_TYPE_MAP.put("ai",           "application/postscript");
        MIME_TYPE_MAP.put("aif",          "audio/x-aiff");
        MIME_TYPE_MAP.put("aifc",         "audio/x-aiff");
        MIME_TYPE_MAP.put("aiff",         "audio/x-aiff");
        MIME_TYPE_MAP.put("als",          "audio/X-Alpha5");
        MIME_TYPE_MAP.put("amc",          "application/x-mpeg");
        // Extensions mapped to "application/octet-stream" resolve to a real type rather than
        // "unknown", yet they fail every media and document predicate, so getOpenType returns
        // OPEN_NOT_MEDIA for them.
        MIME_TYPE_MAP.put("ani",          "application/octet-stream");
        MIME_TYPE_MAP.put("apk",          "application/vnd.android.package-archive");
        MIME_TYPE_MAP.put("asc",          "text/plain");
        MIME_TYPE_MAP.put("asd",          "application/astound");
        MIME_TYPE_MAP.put("asf",          "video/x-ms-asf");
        MIME_TYPE_MAP.put("asn",          "application/astound");
        MIME_TYPE_MAP.put("asp",          "application/x-asap");
        MIME_TYPE_MAP.put("asx",          "video/x-ms-asf");
        MIME_TYPE_MAP.put("au",           "audio/basic");
        MIME_TYPE_MAP.put("avb",          "application/octet-stream");
        MIME_TYPE_MAP.put("avi",          "video/x-msvideo");
        MIME_TYPE_MAP.put("awb",          "audio/amr-wb");
        MIME_TYPE_MAP.put("bcpio",        "application/x-bcpio");
        MIME_TYPE_MAP.put("bin",          "application/octet-stream");
        MIME_TYPE_MAP.put("bld",          "application/bld");
        MIME_TYPE_MAP.put("bld2",         "application/bld2");
        // "image/bmp" begins with "image", so isImage is true and getOpenType gives OPEN_IMAGE for
        // a ".bmp" name whose lookup reaches this table.
        MIME_TYPE_MAP.put("bmp",          "image/bmp");
        MIME_TYPE_MAP.put("bpk",          "application/octet-stream");
        MIME_TYPE_MAP.put("bz2",          "application/x-bzip2");
        MIME_TYPE_MAP.put("cal",          "image/x-cals");
        MIME_TYPE_MAP.put("ccn",          "application/x-cnc");
        MIME_TYPE_MAP.put("cco",          "application/x-cocoa");
        MIME_TYPE_MAP.put("cdf",          "application/x-netcdf");
        // Values are stored as written and need not have a standard top-level part;
        // "magnus-internal/cgi" begins with none of the media prefixes, so it is treated as
        // non-media.
        MIME_TYPE_MAP.put("cgi",          "magnus-internal/cgi");
        MIME_TYPE_MAP.put("chat",         "application/x-chat");
        MIME_TYPE_MAP.put("class",        "application/octet-stream");

        MIME_TYPE_MAP.put("clp",          "application/x-msclip");
        MIME_TYPE_MAP.put("cmx",          "application/x-cmx");
        MIME_TYPE_MAP.put("co",           "application/x-cult3d-object");
        MIME_TYPE_MAP.put("cod",          "image/cis-cod");
        MIME_TYPE_MAP.put("cpio",         "application/x-cpio");
        MIME_TYPE_MAP.put("cpt",          "application/mac-compactpro");
        MIME_TYPE_MAP.put("crd",          "application/x-mscardfile");
        MIME_TYPE_MAP.put("csh",          "application/x-csh");
        MIME_TYPE_MAP.put("csm",          "chemical/x-csml");
        MIME_TYPE_MAP.put("csml",         "chemical/x-csml");
        MIME_TYPE_MAP.put("css",          "text/css");
        MIME_TYPE_MAP.put("cur",          "application/octet-stream");
        MIME_TYPE_MAP.put("dcm",          "x-lml/x-evm");

        MIME_TYPE_MAP.put("dcr",          "application/x-director");
        MIME_TYPE_MAP.put("dcx",          "image/x-dcx");
        MIME_TYPE_MAP.put("dhtml",        "text/html");
        MIME_TYPE_MAP.put("dir",          "application/x-director");
        MIME_TYPE_MAP.put("dll",          "application/octet-stream");
        MIME_TYPE_MAP.put("dmg",          "application/octet-stream");
        MIME_TYPE_MAP.put("dms",          "application/octet-stream");
        // Same string as TYPE_DOC, so isDOC(File) is true for a ".doc" name whenever resolution
        // ends at this table.
        MIME_TYPE_MAP.put("doc",          "application/msword");

        MIME_TYPE_MAP.put("dot",          "application/x-dot");
        MIME_TYPE_MAP.put("dvi",          "application/x-dvi");
        MIME_TYPE_MAP.put("dwf",          "drawing/x-dwf");
        MIME_TYPE_MAP.put("dwg",          "application/x-autocad");
        MIME_TYPE_MAP.put("dxf",          "application/x-autocad");
        MIME_TYPE_MAP.put("dxr",          "application/x-director");
        MIME_TYPE_MAP.put("ebk",          "application/x-expandedbook");

        MIME_TYPE_MAP.put("emb",          "chemical/x-embl-dl-nucleotide");
        MIME_TYPE_MAP.put("embl",         "chemical/x-embl-dl-nucleotide");
        MIME_TYPE_MAP.put("eps",          "application/postscript");
        MIME_TYPE_MAP.put("eri",          "image/x-eri");
        MIME_TYPE_MAP.put("es",           "audio/echospeech");
        MIME_TYPE_MAP.put("esl",          "audio/echospeech");
        MIME_TYPE_MAP.put("etc",          "application/x-earthtime");
        MIME_TYPE_MAP.put("etx",          "text/x-setext");
        MIME_TYPE_MAP.put("evm",          "x-lml/x-evm");

        MIME_TYPE_MAP.put("evy",          "application/x-envoy");
        MIME_TYPE_MAP.put("exe",          "application/octet-stream");
        MIME_TYPE_MAP.put("fh4",          "image/x-freehand");
        MIME_TYPE_MAP.put("fh5",          "image/x-freehand");
        MIME_TYPE_MAP.put("fhc",          "image/x-freehand");
        MIME_TYPE_MAP.put("fif",          "image/fif");
        MIME_TYPE_MAP.put("fm",           "application/x-maker");
        MIME_TYPE_MAP.put("fpx",          "image/x-fpx");
        MIME_TYPE_MAP.put("fvi",          "video/isivideo");
        MIME_TYPE_MAP.put("gau",          "chemical/x-gaussian-input");
        MIME_TYPE_MAP.put("gca",          "application/x-gca-compressed");
        MIME_TYPE_MAP.put("gdb",          "x-lml/x-gdb");
        // Many extensions share one type; lookups only go from extension to type and never back,
        // so shared values cause no conflict.
        MIME_TYPE_MAP.put("gif",          "image/gif");
        MIME_TYPE_MAP.put("gps",          "application/x-gps");
        MIME_TYPE_MAP.put("gtar",         "application/x-gtar");
        MIME_TYPE_MAP.put("gz",           "application/x-gzip");

        MIME_TYPE_MAP.put("hdf",          "application/x-hdf");
        MIME_TYPE_MAP.put("hdm",          "text/x-hdml");
        MIME_TYPE_MAP.put("hdml",         "text/x-hdml");
        MIME_TYPE_MAP.put("hlp",          "application/winhlp");
        MIME_TYPE_MAP.put("hqx",          "application/mac-binhex40");
        MIME_TYPE_MAP.put("htm",          "text/html");
        MIME_TYPE_MAP.put("html",         "text/html");

        MIME_TYPE_MAP.put("hts",          "text/html");
        MIME_TYPE_MAP.put("ice",          "x-conference/x-cooltalk");
        MIME_TYPE_MAP.put("ico",          "application/octet-stream");
        MIME_TYPE_MAP.put("ief",          "image/ief");
        MIME_TYPE_MAP.put("ifm",          "image/gif");
        MIME_TYPE_MAP.put("ifs",          "image/ifs");
        MIME_TYPE_MAP.put("imy",          "audio/melody");
        MIME_TYPE_MAP.put("ins",          "application/x-NET-Install");
        MIME_TYPE_MAP.put("ips",          "application/x-ipscript");
        MIME_TYPE_MAP.put("ipx",          "application/x-ipix");
        MIME_TYPE_MAP.put("it",           "audio/x-mod");
        MIME_TYPE_MAP.put("itz",          "audio/x-mod");
        MIME_TYPE_MAP.put("ivr",          "i-world/i-vrml");
        MIME_TYPE_MAP.put("j2k",          "image/j2k");

        MIME_TYPE_MAP.put("jad",          "text/vnd.sun.j2me.app-descriptor");
        MIME_TYPE_MAP.put("jam",          "application/x-jam");
        MIME_TYPE_MAP.put("jar",          "application/java-archive");
        MIME_TYPE_MAP.put("java",         "text/x-java-source");
        MIME_TYPE_MAP.put("jnlp",         "application/x-java-jnlp-file");
        // "jpe", "jpeg", "jpg" and "jpz" all resolve to "image/jpeg" here, so each classifies as
        // OPEN_IMAGE; an extension read as "JPG" is lowercased to "jpg" before the lookup, so it
        // reaches this entry too.
        MIME_TYPE_MAP.put("jpe",          "image/jpeg");
        MIME_TYPE_MAP.put("jpeg",         "image/jpeg");
        MIME_TYPE_MAP.put("jpg",          "image/jpeg");
        MIME_TYPE_MAP.put("jpz",          "image/jpeg");
        MIME_TYPE_MAP.put("js",           "application/x-javascript");
        MIME_TYPE_MAP.put("jwc",          "application/jwc");
        MIME_TYPE_MAP.put("kjx",          "application/x-kjx");
        MIME_TYPE_MAP.put("lak",          "x-lml/x-lak");
        MIME_TYPE_MAP.put("latex",        "application/x-latex");
        MIME_TYPE_MAP.put("lcc",          "application/fastman");
        MIME_TYPE_MAP.put("lcl",          "application/x-digitalloca");

        MIME_TYPE_MAP.put("lcr",          "application/x-digitalloca");
        MIME_TYPE_MAP.put("lgh",          "application/lgh");
        MIME_TYPE_MAP.put("lha",          "application/octet-stream");
        MIME_TYPE_MAP.put("lml",          "x-lml/x-lml");
        MIME_TYPE_MAP.put("lmlpack",      "x-lml/x-lmlpack");
        MIME_TYPE_MAP.put("lsf",          "video/x-ms-asf");
        MIME_TYPE_MAP.put("lsx",          "video/x-ms-asf");
        MIME_TYPE_MAP.put("lzh",          "application/x-lzh");

        MIME_TYPE_MAP.put("m13",          "application/x-msmediaview");
        MIME_TYPE_MAP.put("m14",          "application/x-msmediaview");
        MIME_TYPE_MAP.put("m15",          "audio/x-mod");
        MIME_TYPE_MAP.put("m3u",          "audio/x-mpegurl");
        MIME_TYPE_MAP.put("m3url",        "audio/x-mpegurl");
        MIME_TYPE_MAP.put("m4v",          "video/mp4");
        MIME_TYPE_MAP.put("ma1",          "audio/ma1");
        MIME_TYPE_MAP.put("ma2",          "audio/ma2");
        MIME_TYPE_MAP.put("ma3",          "audio/ma3");
        MIME_TYPE_MAP.put("ma5",          "audio/ma5");
        MIME_TYPE_MAP.put("man",          "application/x-troff-man");
        MIME_TYPE_MAP.put("map",          "magnus-internal/imagemap");
        MIME_TYPE_MAP.put("mbd",          "application/mbedlet");
        MIME_TYPE_MAP.put("mct",          "application/x-mascot");
        MIME_TYPE_MAP.put("mdb",          "application/x-msaccess");
        MIME_TYPE_MAP.put("mdz",          "audio/x-mod");
        MIME_TYPE_MAP.put("me",           "application/x-troff-me");
        MIME_TYPE_MAP.put("mel",          "text/x-vmel");
        MIME_TYPE_MAP.put("mi",           "application/x-mif");
        // "audio/midi" passes isAudio, so for "mid" and "midi" getOpenType gives OPEN_AUDIO and
        // getMetaDbSummaryTypeParam gives "music".
        MIME_TYPE_MAP.put("mid",          "audio/midi");
        MIME_TYPE_MAP.put("midi",         "audio/midi");
        MIME_TYPE_MAP.put("mif",          "application/x-mif");
        MIME_TYPE_MAP.put("mil",          "image/x-cals");
        MIME_TYPE_MAP.put("mio",          "audio/x-mio");
        MIME_TYPE_MAP.put("mmf",          "application/x-skt-lbs");
        MIME_TYPE_MAP.put("mng",          "video/x-mng");
        MIME_TYPE_MAP.put("mny",          "application/x-msmoney");
        MIME_TYPE_MAP.put("moc",          "application/x-mocha");
        MIME_TYPE_MAP.put("mocha",        "application/x-mocha");
        MIME_TYPE_MAP.put("mod",          "audio/x-mod");
        MIME_TYPE_MAP.put("mof",          "application/x-yumekara");
        MIME_TYPE_MAP.put("mol",          "chemical/x-mdl-molfile");
        MIME_TYPE_MAP.put("mop",          "chemical/x-mopac-input");
        MIME_TYPE_MAP.put("mov",          "video/quicktime");
        MIME_TYPE_MAP.put("movie",        "video/x-sgi-movie");

        MIME_TYPE_MAP.put("mp2",          "audio/x-mpeg");
        // The platform map is consulted first, so this fallback value applies only when the
        // platform lookup returns null or an empty string for the extension.
        MIME_TYPE_MAP.put("mp3",          "audio/x-mpeg");
        MIME_TYPE_MAP.put("mp4",          "video/mp4");
        MIME_TYPE_MAP.put("mpc",          "application/vnd.mpohun.certificate");
        MIME_TYPE_MAP.put("mpe",          "video/mpeg");
        MIME_TYPE_MAP.put("mpeg",         "video/mpeg");
        MIME_TYPE_MAP.put("mpg",          "video/mpeg");
        MIME_TYPE_MAP.put("mpg4",         "video/mp4");
        MIME_TYPE_MAP.put("mpga",         "audio/mpeg");
        MIME_TYPE_MAP.put("mpn",          "application/vnd.mophun.application");
        MIME_TYPE_MAP.put("mpp",          "application/vnd.ms-project");
        MIME_TYPE_MAP.put("mps",          "application/x-mapserver");
        MIME_TYPE_MAP.put("mrl",          "text/x-mrml");
        MIME_TYPE_MAP.put("mrm",          "application/x-mrm");
        MIME_TYPE_MAP.put("ms",           "application/x-troff-ms");
        MIME_TYPE_MAP.put("mts",          "application/metastream");
        MIME_TYPE_MAP.put("mtx",          "application/metastream");
        MIME_TYPE_MAP.put("mtz",          "application/metastream");
        MIME_TYPE_MAP.put("mzv",          "application/metastream");

        MIME_TYPE_MAP.put("nar",          "application/zip");
        MIME_TYPE_MAP.put("nbmp",         "image/nbmp");
        MIME_TYPE_MAP.put("nc",           "application/x-netcdf");
        MIME_TYPE_MAP.put("ndb",          "x-lml/x-ndb");
        MIME_TYPE_MAP.put("ndwn",         "application/ndwn");
        MIME_TYPE_MAP.put("nif",          "application/x-nif");
        MIME_TYPE_MAP.put("nmz",          "application/x-scream");
        // Keys may contain hyphens and span several words; the key must equal the lowercased
        // extension string character for character.
        MIME_TYPE_MAP.put("nokia-op-logo", "image/vnd.nok-oplogo-color");
        MIME_TYPE_MAP.put("npx",          "application/x-netfpx");
        MIME_TYPE_MAP.put("nsnd",         "audio/nsnd");
        MIME_TYPE_MAP.put("nva",          "application/x-neva1");

        MIME_TYPE_MAP.put("oda",         "application/oda");
        MIME_TYPE_MAP.put("oom",         "application/x-AtlasMate-Plugin");
        MIME_TYPE_MAP.put("pac",         "audio/x-pac");
        MIME_TYPE_MAP.put("pae",         "audio/x-epac");
        MIME_TYPE_MAP.put("pan",         "application/x-pan");
        MIME_TYPE_MAP.put("pbm",         "image/x-portable-bitmap");
        MIME_TYPE_MAP.put("pcx",         "image/x-pcx");
        MIME_TYPE_MAP.put("pda",         "image/x-pda");
        MIME_TYPE_MAP.put("pdb",         "chemical/x-pdb");
        // Same string as TYPE_PDF, so a ".pdf" name that falls through to the table makes isPDF
        // return true.
        MIME_TYPE_MAP.put("pdf",         "application/pdf");
        MIME_TYPE_MAP.put("pfr",         "application/font-tdpfr");
        MIME_TYPE_MAP.put("php",         "text/php");
        MIME_TYPE_MAP.put("pgm",         "image/x-portable-graymap");
        MIME_TYPE_MAP.put("pict",        "image/x-pict");
        MIME_TYPE_MAP.put("pm",          "application/x-perl");
        MIME_TYPE_MAP.put("pmd",         "application/x-pmd");
        MIME_TYPE_MAP.put("png",         "image/png");
        MIME_TYPE_MAP.put("pnm",         "image/x-portable-anymap");
        MIME_TYPE_MAP.put("pnz",         "image/png");
        MIME_TYPE_MAP.put("pot",         "application/vnd.ms-powerpoint");
        MIME_TYPE_MAP.put("ppm",         "image/x-portable-pixmap");
        MIME_TYPE_MAP.put("pps",         "application/vnd.ms-powerpoint");
        MIME_TYPE_MAP.put("ppt",         "application/vnd.ms-powerpoint");

        MIME_TYPE_MAP.put("pqf",         "application/x-cprplayer");
        MIME_TYPE_MAP.put("pqi",         "application/cprplayer");
        MIME_TYPE_MAP.put("prc",         "application/x-prc");
        MIME_TYPE_MAP.put("proxy",       "application/x-ns-proxy-autoconfig");
        MIME_TYPE_MAP.put("ps",          "application/postscript");
        MIME_TYPE_MAP.put("ptlk",        "application/listenup");
        MIME_TYPE_MAP.put("pub",         "application/x-mspublisher");
        MIME_TYPE_MAP.put("pvx",         "video/x-pv-pvx");
        MIME_TYPE_MAP.put("qcp",         "audio/vnd.qcelp");
        MIME_TYPE_MAP.put("qt",          "video/quicktime");
        MIME_TYPE_MAP.put("qti",         "image/x-quicktime");
        MIME_TYPE_MAP.put("qtif",        "image/x-quicktime");
        MIME_TYPE_MAP.put("r3t",         "text/vnd.rn-realtext3d");
        MIME_TYPE_MAP.put("ra",          "audio/x-pn-realaudio");
        MIME_TYPE_MAP.put("ram",         "audio/x-pn-realaudio");
        MIME_TYPE_MAP.put("rar",         "application/x-rar-compressed");
        MIME_TYPE_MAP.put("ras",         "image/x-cmu-raster");
        MIME_TYPE_MAP.put("rdf",         "application/rdf+xml");
        MIME_TYPE_MAP.put("rf",          "image/vnd.rn-realflash");
        MIME_TYPE_MAP.put("rgb",         "image/x-rgb");

        MIME_TYPE_MAP.put("rlf",         "application/x-richlink");
        MIME_TYPE_MAP.put("rm",          "application/vnd.rn-realmedia");
        MIME_TYPE_MAP.put("rmf",         "audio/x-rmf");
        MIME_TYPE_MAP.put("rmm",         "audio/x-pn-realaudio");
        MIME_TYPE_MAP.put("rmvb",        "application/vnd.rn-realmedia-vbr");
        MIME_TYPE_MAP.put("rnx",         "application/vnd.rn-realplayer");
        MIME_TYPE_MAP.put("roff",        "application/x-troff");
        MIME_TYPE_MAP.put("rp",          "image/vnd.rn-realpix");
        MIME_TYPE_MAP.put("rpm",         "audio/x-pn-realaudio-plugin");
        MIME_TYPE_MAP.put("rt",          "text/vnd.rn-realtext");
        MIME_TYPE_MAP.put("rte",         "x-lml/x-gps");
        MIME_TYPE_MAP.put("rtf",         "application/rtf");
        MIME_TYPE_MAP.put("rtg",         "application/metastream");

        MIME_TYPE_MAP.put("rtx",         "text/richtext");
        MIME_TYPE_MAP.put("rv",          "video/vnd.rn-realvideo");
        MIME_TYPE_MAP.put("rwc",         "application/x-rogerwilco");
        MIME_TYPE_MAP.put("s3m",         "audio/x-mod");
        MIME_TYPE_MAP.put("s3z",         "audio/x-mod");
        MIME_TYPE_MAP.put("sca",         "application/x-supercard");
        MIME_TYPE_MAP.put("scd",         "application/x-msschedule");
        MIME_TYPE_MAP.put("sdf",         "application/e-score");
        MIME_TYPE_MAP.put("sea",         "application/x-stuffit");
        MIME_TYPE_MAP.put("sgm",         "text/x-sgml");
        MIME_TYPE_MAP.put("sgml",        "text/x-sgml");
        MIME_TYPE_MAP.put("sh",          "application/x-sh");
        MIME_TYPE_MAP.put("shar",        "application/x-shar");
        MIME_TYPE_MAP.put("shtml",       "magnus-internal/parsed-html");
        MIME_TYPE_MAP.put("shw",         "application/presentations");
        MIME_TYPE_MAP.put("si6",         "image/si6");
        MIME_TYPE_MAP.put("si7",         "image/vnd.stiwap.sis");
        MIME_TYPE_MAP.put("si9",         "image/vnd.lgtwap.sis");
        MIME_TYPE_MAP.put("sis",         "application/vnd.symbian.install");
        MIME_TYPE_MAP.put("sit",         "application/x-stuffit");
        MIME_TYPE_MAP.put("skd",         "application/x-Koan");

        MIME_TYPE_MAP.put("skm",         "application/x-Koan");
        MIME_TYPE_MAP.put("skp",         "application/x-Koan");
        MIME_TYPE_MAP.put("skt",         "application/x-Koan");
        MIME_TYPE_MAP.put("slc",         "application/x-salsa");
        MIME_TYPE_MAP.put("smd",         "audio/x-smd");
        MIME_TYPE_MAP.put("smi",         "application/smil");
        MIME_TYPE_MAP.put("smil",        "application/smil");
        MIME_TYPE_MAP.put("smp",         "application/studiom");
        MIME_TYPE_MAP.put("smz",         "audio/x-smd");
        MIME_TYPE_MAP.put("snd",         "audio/basic");
        MIME_TYPE_MAP.put("spc",         "text/x-speech");
        MIME_TYPE_MAP.put("spl",         "application/futuresplash");
        MIME_TYPE_MAP.put("spr",         "application/x-sprite");
        MIME_TYPE_MAP.put("sprite",      "application/x-sprite");
        MIME_TYPE_MAP.put("spt",         "application/x-spt");
        MIME_TYPE_MAP.put("src",         "application/x-wais-source");
        MIME_TYPE_MAP.put("stk",         "application/hyperstudio");
        MIME_TYPE_MAP.put("stm",         "audio/x-mod");

        MIME_TYPE_MAP.put("sv4cpio",     "application/x-sv4cpio");
        MIME_TYPE_MAP.put("sv4crc",      "application/x-sv4crc");
        MIME_TYPE_MAP.put("svf",         "image/vnd");
        MIME_TYPE_MAP.put("svg",         "image/svg-xml");
        MIME_TYPE_MAP.put("svh",         "image/svh");
        MIME_TYPE_MAP.put("svr",         "x-world/x-svr");
        MIME_TYPE_MAP.put("swf",         "application/x-shockwave-flash");
        MIME_TYPE_MAP.put("swfl",        "application/x-shockwave-flash");
        MIME_TYPE_MAP.put("t",           "application/x-troff");
        MIME_TYPE_MAP.put("tad",         "application/octet-stream");
        MIME_TYPE_MAP.put("talk",        "text/x-speech");
        MIME_TYPE_MAP.put("tar",         "application/x-tar");
        MIME_TYPE_MAP.put("taz",         "application/x-tar");

        MIME_TYPE_MAP.put("tbp",         "application/x-timbuktu");
        MIME_TYPE_MAP.put("tbt",         "application/x-timbuktu");
        MIME_TYPE_MAP.put("tcl",         "application/x-tcl");
        MIME_TYPE_MAP.put("tex",         "application/x-tex");
        MIME_TYPE_MAP.put("texi",        "application/x-texinfo");
        MIME_TYPE_MAP.put("texinfo",     "application/x-texinfo");
        MIME_TYPE_MAP.put("tgz",         "application/x-tar");
        MIME_TYPE_MAP.put("thm",         "application/vnd.eri.thm");
        MIME_TYPE_MAP.put("tif",         "image/tiff");
        MIME_TYPE_MAP.put("tiff",        "image/tiff");
        MIME_TYPE_MAP.put("tki",         "application/x-tkined");
        MIME_TYPE_MAP.put("tkined",      "application/x-tkined");
        MIME_TYPE_MAP.put("toc",         "application/toc");
        MIME_TYPE_MAP.put("toy",         "image/toy");
        MIME_TYPE_MAP.put("tr",          "application/x-troff");
        MIME_TYPE_MAP.put("trk",         "x-lml/x-gps");
        MIME_TYPE_MAP.put("trm",         "application/x-msterminal");
        MIME_TYPE_MAP.put("tsi",         "audio/tsplayer");
        MIME_TYPE_MAP.put("tsp",         "application/dsptype");
        MIME_TYPE_MAP.put("tsv",         "text/tab-separated-values");

        MIME_TYPE_MAP.put("tsv",         "text/tab-separated-values");
        MIME_TYPE_MAP.put("ttf",         "application/octet-stream");
        MIME_TYPE_MAP.put("ttz",         "application/t-time");
        // Same string as TYPE_TXT, which is also the value stored for "asc", so both extensions
        // satisfy isTXT when resolved here.
        MIME_TYPE_MAP.put("txt",         "text/plain");
        MIME_TYPE_MAP.put("ult",         "audio/x-mod");
        MIME_TYPE_MAP.put("ustar",       "application/x-ustar");
        MIME_TYPE_MAP.put("uu",          "application/x-uuencode");
        MIME_TYPE_MAP.put("uue",         "application/x-uuencode");
        MIME_TYPE_MAP.put("vcd",         "application/x-cdlink");
        MIME_TYPE_MAP.put("vcf",         "text/x-vcard");
        MIME_TYPE_MAP.put("vdo",         "video/vdo");
        MIME_TYPE_MAP.put("vib",         "audio/vib");
        MIME_TYPE_MAP.put("viv",         "video/vivo");
        MIME_TYPE_MAP.put("vivo",        "video/vivo");
        MIME_TYPE_MAP.put("vmd",         "application/vocaltec-media-desc");
        MIME_TYPE_MAP.put("vmf",         "application/vocaltec-media-file");
        MIME_TYPE_MAP.put("vmi",         "application/x-dreamcast-vms-info");
        MIME_TYPE_MAP.put("vms",         "application/x-dreamcast-vms");
        MIME_TYPE_MAP.put("vox",         "audio/voxware");
        MIME_TYPE_MAP.put("vqe",         "audio/x-twinvq-plugin");
        MIME_TYPE_MAP.put("vqf",         "audio/x-twinvq");
        MIME_TYPE_MAP.put("vql",         "audio/x-twinvq");
        MIME_TYPE_MAP.put("vre",         "x-world/x-vream");
        MIME_TYPE_MAP.put("vrml",        "x-world/x-vrml");

        MIME_TYPE_MAP.put("vrt",         "x-world/x-vrt");
        MIME_TYPE_MAP.put("vrw",         "x-world/x-vream");
        MIME_TYPE_MAP.put("vts",         "workbook/formulaone");
        MIME_TYPE_MAP.put("wav",         "audio/x-wav");
        MIME_TYPE_MAP.put("wax",         "audio/x-ms-wax");
        MIME_TYPE_MAP.put("wbmp",        "image/vnd.wap.wbmp");
        MIME_TYPE_MAP.put("web",         "application/vnd.xara");
        MIME_TYPE_MAP.put("wi",          "image/wavelet");
        MIME_TYPE_MAP.put("wis",         "application/x-InstallShield");
        MIME_TYPE_MAP.put("wm",          "video/x-ms-wm");
        MIME_TYPE_MAP.put("wma",         "audio/x-ms-wma");
        MIME_TYPE_MAP.put("wmd",         "application/x-ms-wmd");
        MIME_TYPE_MAP.put("wmf",         "application/x-msmetafile");
        MIME_TYPE_MAP.put("wml",         "text/vnd.wap.wml");
        MIME_TYPE_MAP.put("wmlc",        "application/vnd.wap.wmlc");
        MIME_TYPE_MAP.put("wmls",        "text/vnd.wap.wmlscript");
        MIME_TYPE_MAP.put("wmlsc",       "application/vnd.wap.wmlscriptc");
        MIME_TYPE_MAP.put("wmlscript",   "text/vnd.wap.wmlscript");
        MIME_TYPE_MAP.put("wmv",         "audio/x-ms-wmv");

        MIME_TYPE_MAP.put("wmx",         "video/x-ms-wmx");
        MIME_TYPE_MAP.put("wmz",         "application/x-ms-wmz");
        MIME_TYPE_MAP.put("wpng",        "image/x-up-wpng");
        MIME_TYPE_MAP.put("wpt",         "x-lml/x-gps");
        MIME_TYPE_MAP.put("wri",         "application/x-mswrite");
        MIME_TYPE_MAP.put("wrl",         "x-world/x-vrml");
        MIME_TYPE_MAP.put("wrz",         "x-world/x-vrml");
        MIME_TYPE_MAP.put("ws",          "text/vnd.wap.wmlscript");
        MIME_TYPE_MAP.put("wsc",         "application/vnd.wap.wmlscriptc");
        MIME_TYPE_MAP.put("wv",          "video/wavelet");
        MIME_TYPE_MAP.put("wvx",         "video/x-ms-wvx");

        MIME_TYPE_MAP.put("wxl",         "application/x-wxl");
        MIME_TYPE_MAP.put("x-gzip",      "application/x-gzip");

        MIME_TYPE_MAP.put("xar",         "application/vnd.xara");
        MIME_TYPE_MAP.put("xbm",         "image/x-xbitmap");
        MIME_TYPE_MAP.put("xdm",         "application/x-xdma");
        MIME_TYPE_MAP.put("xdma",        "application/x-xdma");
        MIME_TYPE_MAP.put("xdw",         "application/vnd.fujixerox.docuworks");
        MIME_TYPE_MAP.put("xht",         "application/xhtml+xml");
        MIME_TYPE_MAP.put("xhtm",        "application/xhtml+xml");
        MIME_TYPE_MAP.put("xhtml",       "application/xhtml+xml");

        MIME_TYPE_MAP.put("xla",         "application/vnd.ms-excel");
        MIME_TYPE_MAP.put("xlc",         "application/vnd.ms-excel");
        MIME_TYPE_MAP.put("xll",         "application/x-excel");
        MIME_TYPE_MAP.put("xlm",         "application/vnd.ms-excel");
        // The spreadsheet extensions share "application/vnd.ms-excel", which begins with no media
        // prefix and equals none of the TYPE_ document constants, so every predicate returns false
        // for them.
        MIME_TYPE_MAP.put("xls",         "application/vnd.ms-excel");
        MIME_TYPE_MAP.put("xlt",         "application/vnd.ms-excel");
        MIME_TYPE_MAP.put("xlw",         "application/vnd.ms-excel");
        MIME_TYPE_MAP.put("xm",          "audio/x-mod");
        MIME_TYPE_MAP.put("xml",         "text/xml");
        MIME_TYPE_MAP.put("xmz",         "audio/x-mod");
        MIME_TYPE_MAP.put("xpi",         "application/x-xpinstall");
        MIME_TYPE_MAP.put("xpm",         "image/x-xpixmap");

        MIME_TYPE_MAP.put("xsit",        "text/xml");
        MIME_TYPE_MAP.put("xsl",         "text/xml");
        MIME_TYPE_MAP.put("xul",         "text/xul");
        MIME_TYPE_MAP.put("xwd",         "image/x-xwindowdump");
        MIME_TYPE_MAP.put("xyz",         "chemical/x-pdb");
        MIME_TYPE_MAP.put("yz1",         "application/x-yz1");
        MIME_TYPE_MAP.put("z",           "application/x-compress");
        MIME_TYPE_MAP.put("zac",         "application/x-zaurus-zac");
        // Java runs this static initializer once, during class initialization and before the first
        // static method call, so the table is complete before getMimeType can read it.
        MIME_TYPE_MAP.put("zip",         "application/zip");
    }

    /**
     * getOpenType returns this for null, "unknown", "folder" and any type that does not start with
     * "image", "audio" or "video"; isMediaType compares against it.
     */
    public static final int OPEN_NOT_MEDIA = 10; // default value

    /**
     * The three media codes, 11 to 13, are chosen by getOpenType and are the cases of the switch
     * in getMetaDbSummaryTypeParam.
     */
    public static final int OPEN_AUDIO = 11;

    public static final int OPEN_IMAGE = 12;

    public static final int OPEN_VIDEO = 13;

    /**
     * getMimeType(File) returns this for a directory instead of a MIME type; it matches no
     * predicate, so a folder is never classed as media or as a document.
     */
    public static final String FOLDER = "folder";

    /**
     * Last fallback when both lookups give null or an empty string; like FOLDER, it matches no
     * predicate.
     */
    public static final String UNKNOWN = "unknown";

    private static final int ICON_WIDTH = 72;

    private static final int ICON_HEIGHT = 72;

    /**
     * The directory check comes before any name parsing, so a directory called "clip.mp4" still
     * yields "folder". The file is dereferenced here, which is why the File overloads below test
     * for null first.
     */
    public static String getMimeType(File file) {
        return file.isDirectory() ? FOLDER : getMimeType(file.getName());
    }

    /**
     * Resolution has three stages, and each runs only when the one before produced null or an
     * empty string. Example: an extension "Numbers" becomes "numbers"; if the platform map has no
     * entry, the table gives "application/x-iwork-numbers-sffnumbers"; an extension missing from
     * both yields "unknown". The result is never null or empty.
     */
    public static String getMimeType(String filePath) {
        // Lowercasing lets mixed-case names match the all-lowercase table keys.
        String extName = FileUtils.getExtName(filePath).toLowerCase();
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extName);

        // not in default MimeTypeMap
        if (TextUtils.isEmpty(mime)) {
            // The TextUtils.isEmpty condition treats null and "" alike, so an empty platform
            // answer also falls back to the table; HashMap.get returns null for a key that is not
            // there.
            mime = MIME_TYPE_MAP.get(extName);
        }

        // This second check catches an extension missing from the table as well, so callers never
        // receive null.
        if (TextUtils.isEmpty(mime)) {
            mime = UNKNOWN;
        }

        return mime;
    }

    /***
     * Replaces '/', '-' and '.' in the given mime type with '_'.
     *
     * @param str
     * @return
     */
    private static String toUnderLineMime(String str) {
        // A null input returns null rather than throwing; an empty string skips the loop and
        // returns "".
        if (str == null) return null;

        // Builds a new string of the same length, one output character for each input character;
        // for example "application/vnd.ms-excel" becomes "application_vnd_ms_excel", with the
        // slash, the dot and the hyphen each turned into '_'.
        StringBuilder builder = new StringBuilder();
        boolean needReplace = false;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // The flag is reset for every character. The inner loop only ever sets it to true, so
            // without the reset one early match would turn every later character into '_'.
            needReplace = false;
            for (int j = 0; j < RELACE_CHAR_ARRAY.length; j++) {
                if (c == RELACE_CHAR_ARRAY[j]) {
                    needReplace = true;
                    // One match is enough to decide, so the scan of the separator array stops
                    // there.
                    break;
                }
            }

            if (needReplace) {
                builder.append(UNDERLINE);
            } else {
                builder.append(c);
            }
        }

        return builder.toString();
    }

    /**
     * The File overloads return false for null because getMimeType(File) calls isDirectory on its
     * argument.
     */
    public static boolean isPDF(File file) {
        if (file == null) {
            return false;
        }

        // A directory resolves to "folder" and an unmatched name to "unknown"; neither equals
        // TYPE_PDF, so both give false.
        String mimetype = getMimeType(file);
        return isPDF(mimetype);
    }

    /**
     * null gives false; otherwise the whole string must equal TYPE_PDF, ignoring case.
     */
    public static boolean isPDF(String mimeType) {
        if (mimeType == null) {
            return false;
        }

        return mimeType.equalsIgnoreCase(TYPE_PDF);
    }

    /**
     * Same pattern as isPDF(File): guard against null, resolve the type, then delegate to the
     * String form.
     */
    public static boolean isDOC(File file) {
        if (file == null) {
            return false;
        }

        String mimetype = getMimeType(file);
        return isDOC(mimetype);
    }

    /**
     * An exact match against TYPE_DOC, ignoring case, so "application/msword" passes and any
     * longer string containing it does not.
     */
    public static boolean isDOC(String mimeType) {
        if (mimeType == null) {
            return false;
        }

        return mimeType.equalsIgnoreCase(TYPE_DOC);
    }

    /**
     * Resolves through getMimeType, so both "txt" and "asc" names can pass, as long as each
     * resolves to TYPE_TXT.
     */
    public static boolean isTXT(File file) {
        if (file == null) {
            return false;
        }

        String mimetype = getMimeType(file);
        return isTXT(mimetype);
    }

    /**
     * Equality ignoring case with TYPE_TXT; other text types such as "text/html" or "text/css"
     * return false.
     */
    public static boolean isTXT(String mimeType) {
        if (mimeType == null) {
            return false;
        }

        return mimeType.equalsIgnoreCase(TYPE_TXT);
    }

    /**
     * Delegates to isPAGES(String) after resolving the type; the null guard comes first because
     * resolution dereferences the file.
     */
    public static boolean isPAGES(File file) {
        if (file == null) {
            return false;
        }

        String mimetype = getMimeType(file);
        return isPAGES(mimetype);
    }

    /**
     * Compares the whole string with TYPE_PAGES, ignoring case.
     */
    public static boolean isPAGES(String mimeType) {
        if (mimeType == null) {
            return false;
        }

        return mimeType.equalsIgnoreCase(TYPE_PAGES);
    }

    /**
     * The File form resolves first, so an audio extension the platform map does not know can still
     * pass through the table value.
     */
    public static boolean isAudio(File file) {
        if (file == null) {
            return false;
        }

        String mimetype = getMimeType(file);
        return isAudio(mimetype);
    }

    public static boolean isAudio(String mimeType) {
        if (mimeType == null) {
            return false;
        }

        // Prefix match: "audio/x-mpeg" returns true, while "application/x-mpeg" returns false
        // because only the start of the string is checked.
        return mimeType.startsWith(TYPE_AUDIO);
    }

    /**
     * Resolves the type, then applies the "video" prefix test.
     */
    public static boolean isVideo(File file) {
        if (file == null) {
            return false;
        }

        String mimetype = getMimeType(file);
        return isVideo(mimetype);
    }

    public static boolean isVideo(String mimeType) {
        if (mimeType == null) {
            return false;
        }

        // Prefix match: "video/quicktime" and "video/mp4" return true, while
        // "application/vnd.rn-realmedia" returns false.
        return mimeType.startsWith(TYPE_VIDEO);
    }

    /**
     * Resolves the type, then applies the "image" prefix test.
     */
    public static boolean isImage(File file) {
        if (file == null) {
            return false;
        }

        String mimetype = getMimeType(file);
        return isImage(mimetype);
    }

    public static boolean isImage(String mimeType) {
        if (mimeType == null) {
            return false;
        }

        // Prefix match, so any subtype counts, such as "image/svg-xml" or
        // "image/x-portable-bitmap".
        return mimeType.startsWith(TYPE_IMAGE);
    }

    /**
     * True exactly when getOpenType returns 11, 12 or 13; null gives false because each prefix
     * test rejects null before reading the string.
     */
    public static boolean isMediaType(String mimeType) {
        return getOpenType(mimeType) != OPEN_NOT_MEDIA;
    }

    public static int getOpenType(String mimeType) {
        // Starts at the non-media code and changes only when a prefix matches. No string can start
        // with more than one of the three prefixes, so the order of the checks below does not
        // change the result.
        int openType = MimeTypeUtils.OPEN_NOT_MEDIA;

        if (isImage(mimeType)) {
            openType = MimeTypeUtils.OPEN_IMAGE;
        } else if (isAudio(mimeType)) {
            openType = MimeTypeUtils.OPEN_AUDIO;
        } else if (isVideo(mimeType)) {
            openType = MimeTypeUtils.OPEN_VIDEO;
        }

        return openType;
    }

    /**
     * Turns a code from getOpenType into a category word. Example: "audio/midi" gives 11, which
     * gives "music". OPEN_NOT_MEDIA and any other int fall to the default and return null, so
     * callers must handle null.
     */
    public static String getMetaDbSummaryTypeParam(int openType) {
        String metaDbSummaryTypeParam = null;

        switch (openType) {
            case OPEN_IMAGE:
                metaDbSummaryTypeParam = META_DB_SUMMARY_TYPE_IMAGE;
                break;
            case OPEN_AUDIO:
                metaDbSummaryTypeParam = META_DB_SUMMARY_TYPE_AUDIO;
                break;
            case OPEN_VIDEO:
                metaDbSummaryTypeParam = META_DB_SUMMARY_TYPE_VIDEO;
                break;
            // Unknown codes leave the null result unchanged.
            default:
                break;
        }

        return metaDbSummaryTypeParam;
    }

    /**
     * Resolves through getMimeType(File), so a directory gives "folder", which starts with none of
     * the three prefixes.
     */
    public static boolean canScanBySystemFile(File file) {
        String mimeType = getMimeType(file);
        return canScanBySystem(mimeType);
    }

    /**
     * For a non-null type, true when it starts with "audio", "image" or "video", the same families
     * that getOpenType recognizes, so it agrees with isMediaType on those types.
     */
    public static boolean canScanBySystem(String mimeType) {
        return ((mimeType != null) && (mimeType.startsWith(TYPE_AUDIO)
                || mimeType.startsWith(TYPE_IMAGE) || mimeType.startsWith(TYPE_VIDEO)));
    }
}
