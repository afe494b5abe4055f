package com.talvalia.autoreply;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}
        public static int cardColor = 0x7f010000;
        public static int chipColor = 0x7f010001;
        public static int mutedColor = 0x7f010002;
        public static int sectionColor = 0x7f010003;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f020000;
        public static int page_dark = 0x7f020001;
        public static int page_light = 0x7f020002;
    }

    public static final class drawable {
        private drawable() {}
        public static int app_logo = 0x7f030000;
        public static int big_button = 0x7f030001;
        public static int card_bg = 0x7f030002;
        public static int chip_bg = 0x7f030003;
        public static int cover_dragon = 0x7f030004;
        public static int ic_alert_cloud = 0x7f030005;
        public static int ic_alert_gear = 0x7f030006;
        public static int ic_alert_logo = 0x7f030007;
        public static int ic_alert_sync = 0x7f030008;
        public static int ic_badge_phone = 0x7f030009;
        public static int ic_launcher_monochrome = 0x7f03000a;
        public static int paypal_qr = 0x7f03000b;
        public static int tab_selected = 0x7f03000c;
    }

    public static final class id {
        private id() {}
        public static int aboutVersion = 0x7f040000;
        public static int accessibilitySettings = 0x7f040001;
        public static int addBlock = 0x7f040002;
        public static int addContact = 0x7f040003;
        public static int addKeyword = 0x7f040004;
        public static int addPrivate = 0x7f040005;
        public static int addSpamCommon = 0x7f040006;
        public static int addSpamNumber = 0x7f040007;
        public static int addSpamText = 0x7f040008;
        public static int addTemplate = 0x7f040009;
        public static int addVoicemail = 0x7f04000a;
        public static int alertCautious = 0x7f04000b;
        public static int allowAdd = 0x7f04000c;
        public static int allowBox = 0x7f04000d;
        public static int appLock = 0x7f04000e;
        public static int archiveButtons = 0x7f04000f;
        public static int archiveStatus = 0x7f040010;
        public static int autoArchiveAllRb = 0x7f040011;
        public static int autoArchiveBox = 0x7f040012;
        public static int autoArchiveOn = 0x7f040013;
        public static int autoArchiveShowing = 0x7f040014;
        public static int autoArchiveStatus = 0x7f040015;
        public static int autoArchiveWhich = 0x7f040016;
        public static int backupNow = 0x7f040017;
        public static int backupStatus = 0x7f040018;
        public static int battery = 0x7f040019;
        public static int bdayChoose = 0x7f04001a;
        public static int bdayList = 0x7f04001b;
        public static int bdayMessage = 0x7f04001c;
        public static int bdayOn = 0x7f04001d;
        public static int bdayOptions = 0x7f04001e;
        public static int bdayStatus = 0x7f04001f;
        public static int bdayTime = 0x7f040020;
        public static int bdayWho = 0x7f040021;
        public static int blockCallsOn = 0x7f040022;
        public static int blockCallsPaused = 0x7f040023;
        public static int blockCompletely = 0x7f040024;
        public static int blockList = 0x7f040025;
        public static int busyDnd = 0x7f040026;
        public static int busyOptions = 0x7f040027;
        public static int busySchedule = 0x7f040028;
        public static int callHistoryList = 0x7f040029;
        public static int callScreening = 0x7f04002a;
        public static int callStatus = 0x7f04002b;
        public static int callTextChoose = 0x7f04002c;
        public static int callTextChosen = 0x7f04002d;
        public static int callTextEveryone = 0x7f04002e;
        public static int callTextList = 0x7f04002f;
        public static int callTextMessage = 0x7f040030;
        public static int callTextOn = 0x7f040031;
        public static int callTextStatus = 0x7f040032;
        public static int callTextWait = 0x7f040033;
        public static int callTextWaitMin = 0x7f040034;
        public static int callTextWaitSec = 0x7f040035;
        public static int callTextWaitUnit = 0x7f040036;
        public static int callTextWho = 0x7f040037;
        public static int callsBadge = 0x7f040038;
        public static int cardBackup = 0x7f040039;
        public static int cardDrive = 0x7f04003a;
        public static int cardHealth = 0x7f04003b;
        public static int cardKeyword = 0x7f04003c;
        public static int cardPrivateAlert = 0x7f04003d;
        public static int cardShield = 0x7f04003e;
        public static int cardSummary = 0x7f04003f;
        public static int cardTemplates = 0x7f040040;
        public static int cardVacation = 0x7f040041;
        public static int card_key = 0x7f040042;
        public static int clearHistory = 0x7f040043;
        public static int clearLog = 0x7f040044;
        public static int clearSent = 0x7f040045;
        public static int contactList = 0x7f040046;
        public static int contactsOnly = 0x7f040047;
        public static int cooldown = 0x7f040048;
        public static int coverButtons = 0x7f040049;
        public static int coverDragon = 0x7f04004a;
        public static int coverFill = 0x7f04004b;
        public static int coverNow = 0x7f04004c;
        public static int coverPicture = 0x7f04004d;
        public static int diagOn = 0x7f04004e;
        public static int driveCars = 0x7f04004f;
        public static int driveChoose = 0x7f040050;
        public static int driveMessage = 0x7f040051;
        public static int driveMissed = 0x7f040052;
        public static int driveOn = 0x7f040053;
        public static int driveOptions = 0x7f040054;
        public static int drivePause = 0x7f040055;
        public static int driveStatus = 0x7f040056;
        public static int driveUnknown = 0x7f040057;
        public static int enabled = 0x7f040058;
        public static int endTime = 0x7f040059;
        public static int eventLogStatus = 0x7f04005a;
        public static int fixAccess = 0x7f04005b;
        public static int fixBattery = 0x7f04005c;
        public static int fixContacts = 0x7f04005d;
        public static int fixNotif = 0x7f04005e;
        public static int healthCheck = 0x7f04005f;
        public static int healthOn = 0x7f040060;
        public static int historyList = 0x7f040061;
        public static int keepArchived = 0x7f040062;
        public static int keywordList = 0x7f040063;
        public static int keywordOn = 0x7f040064;
        public static int keywordUnknown = 0x7f040065;
        public static int leaveAlways = 0x7f040066;
        public static int leaveArchiveOn = 0x7f040067;
        public static int leaveHow = 0x7f040068;
        public static int leaveNote = 0x7f040069;
        public static int leaveReplied = 0x7f04006a;
        public static int licenseBox = 0x7f04006b;
        public static int lockedBox = 0x7f04006c;
        public static int log = 0x7f04006d;
        public static int logControls = 0x7f04006e;
        public static int logRows = 0x7f04006f;
        public static int lookBox = 0x7f040070;
        public static int message = 0x7f040071;
        public static int missedAll = 0x7f040072;
        public static int missedBusy = 0x7f040073;
        public static int missedContacts = 0x7f040074;
        public static int missedMessage = 0x7f040075;
        public static int missedOn = 0x7f040076;
        public static int missedOptions = 0x7f040077;
        public static int missedStatus = 0x7f040078;
        public static int missedUnknown = 0x7f040079;
        public static int missedWho = 0x7f04007a;
        public static int mode = 0x7f04007b;
        public static int modeAlways = 0x7f04007c;
        public static int modeBusy = 0x7f04007d;
        public static int newScheduled = 0x7f04007e;
        public static int onBadge = 0x7f04007f;
        public static int openBlockList = 0x7f040080;
        public static int openEventLog = 0x7f040081;
        public static int openHelp = 0x7f040082;
        public static int openInbox = 0x7f040083;
        public static int optOutSeveral = 0x7f040084;
        public static int pageCalls = 0x7f040085;
        public static int pageLocked = 0x7f040086;
        public static int pagePrivate = 0x7f040087;
        public static int pageReplies = 0x7f040088;
        public static int pageSchedule = 0x7f040089;
        public static int pageSettings = 0x7f04008a;
        public static int pageUnknown = 0x7f04008b;
        public static int pauseBadge = 0x7f04008c;
        public static int privDeleteDays = 0x7f04008d;
        public static int privDeleteOn = 0x7f04008e;
        public static int privDeleteStatus = 0x7f04008f;
        public static int privateBadge = 0x7f040090;
        public static int privateList = 0x7f040091;
        public static int privateMarkRead = 0x7f040092;
        public static int privateOn = 0x7f040093;
        public static int privateStatus = 0x7f040094;
        public static int regionAddCode = 0x7f040095;
        public static int regionCalls = 0x7f040096;
        public static int regionCaribbean = 0x7f040097;
        public static int regionCodesBox = 0x7f040098;
        public static int regionForeign = 0x7f040099;
        public static int regionOn = 0x7f04009a;
        public static int regionStatus = 0x7f04009b;
        public static int regionTexts = 0x7f04009c;
        public static int repliesLocked = 0x7f04009d;
        public static int reportSpam = 0x7f04009e;
        public static int resetCardOrder = 0x7f04009f;
        public static int restoreNow = 0x7f0400a0;
        public static int rotBday = 0x7f0400a1;
        public static int rotCallText = 0x7f0400a2;
        public static int rotDrive = 0x7f0400a3;
        public static int rotMissed = 0x7f0400a4;
        public static int rotReply = 0x7f0400a5;
        public static int rotUnknown = 0x7f0400a6;
        public static int rotVacation = 0x7f0400a7;
        public static int save = 0x7f0400a8;
        public static int saveCallText = 0x7f0400a9;
        public static int saveMissed = 0x7f0400aa;
        public static int saveUnknown = 0x7f0400ab;
        public static int schedBadge = 0x7f0400ac;
        public static int scheduleStatus = 0x7f0400ad;
        public static int scheduledList = 0x7f0400ae;
        public static int scheduledOn = 0x7f0400af;
        public static int scheduledOnStatus = 0x7f0400b0;
        public static int sentList = 0x7f0400b1;
        public static int spamAction = 0x7f0400b2;
        public static int spamArchive = 0x7f0400b3;
        public static int spamBlock = 0x7f0400b4;
        public static int spamDelete = 0x7f0400b5;
        public static int spamHide = 0x7f0400b6;
        public static int spamList = 0x7f0400b7;
        public static int spamOn = 0x7f0400b8;
        public static int spamStatus = 0x7f0400b9;
        public static int speedBar = 0x7f0400ba;
        public static int speedBox = 0x7f0400bb;
        public static int speedLabel = 0x7f0400bc;
        public static int spoofFailed = 0x7f0400bd;
        public static int spoofMyNumber = 0x7f0400be;
        public static int spoofNeighbor = 0x7f0400bf;
        public static int spoofOn = 0x7f0400c0;
        public static int spoofStatus = 0x7f0400c1;
        public static int spoofUnverified = 0x7f0400c2;
        public static int startTime = 0x7f0400c3;
        public static int status = 0x7f0400c4;
        public static int strangerAllowed = 0x7f0400c5;
        public static int strangerBlock = 0x7f0400c6;
        public static int strangerMode = 0x7f0400c7;
        public static int strangerOn = 0x7f0400c8;
        public static int strangerRecent = 0x7f0400c9;
        public static int strangerRecentDays = 0x7f0400ca;
        public static int strangerRepeat = 0x7f0400cb;
        public static int strangerRepeatMin = 0x7f0400cc;
        public static int strangerSilent = 0x7f0400cd;
        public static int strangerStatus = 0x7f0400ce;
        public static int strangerVoicemail = 0x7f0400cf;
        public static int summaryNow = 0x7f0400d0;
        public static int summaryOn = 0x7f0400d1;
        public static int summaryShow = 0x7f0400d2;
        public static int susEmail = 0x7f0400d3;
        public static int susLinks = 0x7f0400d4;
        public static int susMarketing = 0x7f0400d5;
        public static int susNeighbor = 0x7f0400d6;
        public static int susOn = 0x7f0400d7;
        public static int susStatus = 0x7f0400d8;
        public static int tabCalls = 0x7f0400d9;
        public static int tabPrivate = 0x7f0400da;
        public static int tabReplies = 0x7f0400db;
        public static int tabSchedule = 0x7f0400dc;
        public static int tabSettings = 0x7f0400dd;
        public static int tabUnknown = 0x7f0400de;
        public static int templateList = 0x7f0400df;
        public static int testArchive = 0x7f0400e0;
        public static int themeDark = 0x7f0400e1;
        public static int themeLight = 0x7f0400e2;
        public static int themeSystem = 0x7f0400e3;
        public static int tplBday = 0x7f0400e4;
        public static int tplCallText = 0x7f0400e5;
        public static int tplDrive = 0x7f0400e6;
        public static int tplMessage = 0x7f0400e7;
        public static int tplMissed = 0x7f0400e8;
        public static int tplUnknown = 0x7f0400e9;
        public static int tplVacation = 0x7f0400ea;
        public static int trialBanner = 0x7f0400eb;
        public static int unkArchive = 0x7f0400ec;
        public static int unkBlock = 0x7f0400ed;
        public static int unkDelete = 0x7f0400ee;
        public static int unkHide = 0x7f0400ef;
        public static int unkLeave = 0x7f0400f0;
        public static int unknownAction = 0x7f0400f1;
        public static int unknownBadge = 0x7f0400f2;
        public static int unknownMessage = 0x7f0400f3;
        public static int unknownReplyOn = 0x7f0400f4;
        public static int unknownStatus = 0x7f0400f5;
        public static int vacationMessage = 0x7f0400f6;
        public static int vacationNoEnd = 0x7f0400f7;
        public static int vacationOn = 0x7f0400f8;
        public static int vacationOptions = 0x7f0400f9;
        public static int vacationStatus = 0x7f0400fa;
        public static int vacationUnknown = 0x7f0400fb;
        public static int vacationUntil = 0x7f0400fc;
        public static int vmHow = 0x7f0400fd;
        public static int vmSilent = 0x7f0400fe;
        public static int vmStraight = 0x7f0400ff;
        public static int voicemailList = 0x7f040100;
        public static int voicemailOn = 0x7f040101;
        public static int voicemailPaused = 0x7f040102;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f050000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f060000;
        public static int ic_launcher_foreground = 0x7f060001;
        public static int ic_launcher_round = 0x7f060002;
    }

    public static final class raw {
        private raw() {}
        public static int silence = 0x7f070000;
    }

    public static final class string {
        private string() {}
        public static int archive_service_description = 0x7f080000;
    }

    public static final class style {
        private style() {}
        public static int AppTheme_Dark = 0x7f090000;
        public static int AppTheme_Dark_NoBar = 0x7f090001;
        public static int AppTheme_Light = 0x7f090002;
        public static int AppTheme_Light_NoBar = 0x7f090003;
        public static int Card = 0x7f090004;
        public static int CardTitle = 0x7f090005;
        public static int Font_Condensed = 0x7f090006;
        public static int Font_Medium = 0x7f090007;
        public static int Font_Serif = 0x7f090008;
        public static int Link = 0x7f090009;
        public static int Muted = 0x7f09000a;
        public static int Page = 0x7f09000b;
        public static int Section = 0x7f09000c;
        public static int Tab = 0x7f09000d;
    }

    public static final class xml {
        private xml() {}
        public static int archive_service = 0x7f0a0000;
    }
}
