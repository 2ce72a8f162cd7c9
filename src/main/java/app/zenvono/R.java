package app.zenvono;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher = 0x7f070072;

    public static int ic_stat_camera = 0x7f070073;

    public static int overlay_bg = 0x7f070081;
  }

  public static final class id {
    private id() {}

    public static int accessibilityStatus = 0x7f080006;

    public static int cameraStatus = 0x7f080046;

    public static int destination = 0x7f080053;

    public static int enableAccessibility = 0x7f080058;

    public static int enableCamera = 0x7f080059;

    public static int enableLocation = 0x7f08005a;

    public static int enableOverlay = 0x7f08005b;

    public static int exampleResult = 0x7f08005d;

    public static int fare = 0x7f080060;

    public static int lastStatus = 0x7f08006e;

    public static int licenseAccount = 0x7f08006f;

    public static int licenseStatus = 0x7f080070;

    public static int loginButton = 0x7f080076;

    public static int loginEmail = 0x7f080077;

    public static int loginHint = 0x7f080078;

    public static int loginPassword = 0x7f080079;

    public static int logoutButton = 0x7f08007a;

    public static int minPerHour = 0x7f08007d;

    public static int minPerKm = 0x7f08007e;

    public static int minRating = 0x7f08007f;

    public static int minRatingLabel = 0x7f080080;

    public static int openSiteButton = 0x7f08008a;

    public static int overlayStatus = 0x7f08008b;

    public static int perHour = 0x7f08008d;

    public static int perKm = 0x7f08008e;

    public static int phraseHorrivel = 0x7f08008f;

    public static int phraseRegular = 0x7f080090;

    public static int phraseRuim = 0x7f080091;

    public static int preview = 0x7f080092;

    public static int rating = 0x7f080096;

    public static int ratingHorrivelLabel = 0x7f080097;

    public static int ratingHorrivelMax = 0x7f080098;

    public static int ratingLevelsHint = 0x7f080099;

    public static int ratingRegularLabel = 0x7f08009a;

    public static int ratingRegularMax = 0x7f08009b;

    public static int ratingRuimLabel = 0x7f08009c;

    public static int ratingRuimMax = 0x7f08009d;

    public static int registerButton = 0x7f08009e;

    public static int registerEmail = 0x7f08009f;

    public static int registerName = 0x7f0800a0;

    public static int registerPassword = 0x7f0800a1;

    public static int safetyAccept = 0x7f0800a5;

    public static int safetyDeny = 0x7f0800a6;

    public static int safetyHint = 0x7f0800a7;

    public static int safetyStop = 0x7f0800a8;

    public static int safetyTitle = 0x7f0800a9;

    public static int shiftToday = 0x7f0800b9;

    public static int showFare = 0x7f0800bc;

    public static int showPickupGap = 0x7f0800be;

    public static int showRating = 0x7f0800bf;

    public static int showRatingOnlyLow = 0x7f0800c0;

    public static int speakAdvice = 0x7f0800c3;

    public static int speakRating = 0x7f0800c4;

    public static int timeAdjust99 = 0x7f0800e0;

    public static int timeAdjustUber = 0x7f0800e1;
  }

  public static final class layout {
    private layout() {}

    public static int activity_login = 0x7f0b001c;

    public static int activity_main = 0x7f0b001d;

    public static int overlay_metrics = 0x7f0b0027;

    public static int overlay_safety = 0x7f0b0028;
  }

  public static final class string {
    private string() {}

    public static int accessibility_description = 0x7f0c001b;

    public static int app_name = 0x7f0c001d;
  }

  public static final class style {
    private style() {}

    public static int Theme_ZenvoNo = 0x7f0d010a;
  }

  public static final class xml {
    private xml() {}

    public static int accessibility_service_config = 0x7f0f0000;
  }
}
