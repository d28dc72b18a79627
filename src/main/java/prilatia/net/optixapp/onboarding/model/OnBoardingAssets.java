/*
 * Holds everything the onboarding flow needs for one member (flags for which steps apply, plan
 * lists, payment method, profile detail and custom property groups) and carries it between Android
 * components as a Parcelable. The static checks read this state to decide whether any step is
 * still incomplete. checkAllRequirements combines them: for each step it pairs a "does this step
 * apply" test with an "is it already satisfied" test. The parcel constructor and writeToParcel
 * must keep the same field order for a round trip to restore the object.
 */
package prilatia.net.optixapp.onboarding.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import prilatia.net.optixapp.dataModels.MemberPlan;
import prilatia.net.optixapp.dataModels.PaymentMethod;
import prilatia.net.optixapp.dataModels.ProfileOptions;
import prilatia.net.optixapp.dataModels.ProfileOptions.Companion.ProfileItemType;
import prilatia.net.optixapp.dataModels.Property;
import prilatia.net.optixapp.dataModels.PropertyGroup;
import prilatia.net.optixapp.dataModels.User;
import prilatia.net.optixapp.dataModels.UserDetail;
import prilatia.net.optixapp.teams.model.Organization;
import prilatia.net.optixapp.utilities.AppUtil;

public class OnBoardingAssets implements Parcelable {
  /**
   * Only the placeholder constructor can make this false; the full constructor always sets it to
   * true. When false, checkAllRequirements returns false without looking at any step.
   */
  public final boolean onBoardingRequired;

  public final boolean userDetailRequired;

  public final boolean teamAdmin;

  public final boolean teamUser;

  public final boolean planRequired;

  public final boolean paymentRequired;

  /**
   * Read and written as a typed list in the parcel. The placeholder constructor gives an empty
   * list rather than null.
   */
  public final ArrayList<MemberPlan> publicPlans;

  /**
   * The member's existing plans. An empty list means no plan was set before onboarding, and the
   * plan step only applies in that case.
   */
  public final ArrayList<MemberPlan> memberPlans;

  /**
   * Fed to the custom property checks, which loop over every group, so this list must not be null
   * when those checks run.
   */
  public final ArrayList<PropertyGroup> publicCustomPropertyGroups;

  public final ArrayList<PropertyGroup> privateCustomPropertyGroups;

  /**
   * One of three distinct values (1, 2, 3), one per onboarding category, matching the names admin,
   * team user and normal user.
   */
  public static int ON_BOARDING_TEAM_ADMIN = 1;

  public static int ON_BOARDING_TEAM_USER = 2;

  public static int ON_BOARDING_NORMAL_USER = 3;

  /**
   * No constructor except the parcel one sets this, so it starts null. The plan step counts as
   * satisfied only once a plan is assigned here.
   */
  public MemberPlan selectedPlan;

  public PaymentMethod paymentMethod;

  /**
   * Records whether a payment method existed when the object was built. If it did, the payment
   * step is skipped even when payment is required.
   */
  public boolean paymentOriginallySet = false;

  /**
   * When null, isUserDetailSet reports the profile as complete on both sides.
   */
  public UserDetail userDetail;

  public final int memberId;

  public final Organization team;

  public final int type;

  public final int memberStatus;

  public final int memberPaymentMethodExempt;

  public final boolean activeOnBoarding;

  /**
   * Not written to the parcel, so a copy rebuilt from a parcel always starts with an empty page
   * list.
   */
  public ArrayList<OnBoardingPageData> onboardingPages = new ArrayList<>();

  /**
   * Both "originally set" detail flags keep their false default in the full and placeholder
   * constructors. Only the parcel constructor restores them from written values.
   */
  public boolean publicUserDetailsOriginallySet = false;

  public boolean privateUserDetailsOriginallySet = false;

  /**
   * Builds assets for a member who must go through onboarding, so onBoardingRequired is fixed to
   * true. selectedPlan and the two detail-origin flags keep their defaults. The lists are stored
   * as passed, so null lists would fail later in the loops of the property-group checks.
   */
  public OnBoardingAssets(int memberId, Organization team,
      int type, int memberStatus, int memberPaymentMethodExempt,
      boolean teamAdmin, boolean teamUser, boolean planRequired,
      boolean paymentRequired, ArrayList<MemberPlan> planList,
      ArrayList<MemberPlan> memberPlanList, PaymentMethod paymentMethod,
      ArrayList<PropertyGroup> publicCustomPropertyGroups,
      ArrayList<PropertyGroup> privateCustomPropertyGroups, UserDetail userDetail,
      boolean activeOnBoarding) {
    this.onBoardingRequired = true;
    this.userDetailRequired = false;
        this.teamAdmin = teamAdmin;
        this.teamUser = teamUser;
        this.planRequired = planRequired;
        this.paymentRequired = paymentRequired;
        this.publicPlans = planList;
        this.memberPlans = memberPlanList;
        this.publicCustomPropertyGroups = publicCustomPropertyGroups;
        this.privateCustomPropertyGroups = privateCustomPropertyGroups;
        this.userDetail = userDetail;
        this.paymentMethod = paymentMethod;

        // Taken from the incoming payment method. For example, passing null with paymentRequired
        // true leaves this false, so the payment step stays open until paymentMethod is assigned.
        this.paymentOriginallySet = (this.paymentMethod != null);

        this.memberId = memberId;
        this.team = team;
        this.type = type;
        this.memberStatus = memberStatus;
        this.memberPaymentMethodExempt = memberPaymentMethodExempt;
        this.activeOnBoarding = activeOnBoarding;
  }

  /**
   * Reads fields in exactly the order writeToParcel writes them. Booleans come back as bytes,
   * where 1 means true and any other value false. Lists are filled into fresh ArrayLists so they
   * are never null after unparcelling.
   */
  public OnBoardingAssets(Parcel in){
    this.onBoardingRequired = in.readByte() == 1;
    this.userDetailRequired = in.readByte() == 1;
    this.teamAdmin = in.readByte() == 1;
    this.teamUser = in.readByte() == 1;
    this.planRequired = in.readByte() == 1;
    this.paymentRequired = in.readByte() == 1;
    this.publicPlans = new ArrayList<>();
    in.readTypedList(this.publicPlans, MemberPlan.CREATOR);
    this.memberPlans = new ArrayList<>();
    in.readTypedList(this.memberPlans, MemberPlan.CREATOR);
    // Parcelables may have been written as null, so selectedPlan, paymentMethod, userDetail and
    // team can come back null.
    this.selectedPlan = in.readParcelable(MemberPlan.class.getClassLoader());
    this.paymentMethod = in.readParcelable(PaymentMethod.class.getClassLoader());
    this.paymentOriginallySet = in.readByte() == 1;
    this.userDetail = in.readParcelable(UserDetail.class.getClassLoader());
    this.publicCustomPropertyGroups = new ArrayList<>();
    in.readTypedList(this.publicCustomPropertyGroups, PropertyGroup.CREATOR);
    this.privateCustomPropertyGroups = new ArrayList<>();
    in.readTypedList(this.privateCustomPropertyGroups, PropertyGroup.CREATOR);
    this.memberId = in.readInt();
    this.team = in.readParcelable(Organization.class.getClassLoader());
    this.type = in.readInt();
    this.memberStatus = in.readInt();
    this.memberPaymentMethodExempt = in.readInt();
    this.activeOnBoarding = in.readByte() == 1;
    this.publicUserDetailsOriginallySet = in.readByte() == 1;
    this.privateUserDetailsOriginallySet = in.readByte() == 1;
  }

  /**
   * Builds a minimal object with every flag false, empty lists, -1 for the numeric fields and null
   * references. With onBoardingRequired false it makes checkAllRequirements return false at once.
   */
  public OnBoardingAssets(boolean onBoardingRequired) {
    this.onBoardingRequired = onBoardingRequired;
    this.userDetailRequired = false;
    this.teamAdmin = false;
    this.teamUser = false;
    this.planRequired = false;
    this.paymentRequired = false;
    this.publicPlans = new ArrayList<>();
    this.memberPlans = new ArrayList<>();
    this.publicCustomPropertyGroups = new ArrayList<>();
    this.privateCustomPropertyGroups = new ArrayList<>();
    this.paymentMethod = null;
    this.memberId = -1;
    this.team = null;
    this.type = -1;
    this.memberStatus = -1;
    this.memberPaymentMethodExempt = -1;
    this.activeOnBoarding = false;
    this.userDetail = null;
  }

  /**
   * Whether any step of OnBoarding is still incomplete. Uses all of the member data object
   * @param userMustCompleteRequiredFields Determines if onboarding will be complete if the user has failed to fill in certain custom profile properties
   */
  public static boolean checkAllRequirements(Context context, OnBoardingAssets onboardingAssets, boolean userMustCompleteRequiredFields) {
    // Java binds && tighter than ||, so each applicability/satisfied pair below is its own term
    // and any one true term makes the result true. For example, with onBoardingRequired true,
    // paymentRequired true, paymentOriginallySet false and paymentMethod null, the first term is
    // true and the later checks are not evaluated.
    if (onboardingAssets.onBoardingRequired
        && ((isPaymentRequiredAndNotOriginallySet(onboardingAssets) && !isPaymentMethodSet(onboardingAssets))
        || (isPlanRequiredAndNotOriginallySet(onboardingAssets) && !isPlanSet(onboardingAssets))
        || shouldDisplayPublicCustomPropertyGroups(onboardingAssets, userMustCompleteRequiredFields) && !arePublicCustomPropertyGroupsReady(onboardingAssets, userMustCompleteRequiredFields)
        || shouldDisplayPrivateCustomPropertyGroups(onboardingAssets, userMustCompleteRequiredFields) && !arePrivateCustomPropertyGroupsReady(onboardingAssets, userMustCompleteRequiredFields)
        || checkUserDetailRequirements(context, userMustCompleteRequiredFields, onboardingAssets.memberStatus) && !isUserDetailSet(context, onboardingAssets, userMustCompleteRequiredFields, onboardingAssets.memberStatus)
        )) {
      return true;
    }
    return false;
  }

    public static boolean checkPaymentMethodRequirements(OnBoardingAssets onboardingAssets) {
        return onboardingAssets.paymentRequired;
    }

    /**
     * The payment step applies only if payment is required and no method existed at construction.
     * A method added later is judged separately by isPaymentMethodSet.
     */
    public static boolean isPaymentRequiredAndNotOriginallySet(OnBoardingAssets onboardingAssets) {
        return checkPaymentMethodRequirements(onboardingAssets)
                && !onboardingAssets.paymentOriginallySet;
    }

    public static boolean isPaymentMethodSet(OnBoardingAssets onboardingAssets) {
        return onboardingAssets.paymentMethod != null;
    }

    public static boolean checkPlanRequirements(OnBoardingAssets onboardingAssets) {
        return onboardingAssets.planRequired;
    }

    /**
     * The plan step applies only if a plan is required and the member has no existing plans. For
     * example, planRequired true with one member plan gives false, so the step is skipped.
     */
    public static boolean isPlanRequiredAndNotOriginallySet(OnBoardingAssets onboardingAssets) {
        return checkPlanRequirements(onboardingAssets)
                && onboardingAssets.memberPlans.size() == 0;
    }

    public static boolean isPlanSet(OnBoardingAssets onboardingAssets) {
        return onboardingAssets.selectedPlan != null;
    }

    /**
     * True if at least one profile field would be shown on either the public side or the private
     * side. The public check runs first and short-circuits the private one.
     */
    public static boolean checkUserDetailRequirements(Context context, boolean userMustCompleteRequiredFields, int memberStatus) {
        return checkUserDetailRequirements(context, true, userMustCompleteRequiredFields, memberStatus)
                || checkUserDetailRequirements(context, false, userMustCompleteRequiredFields, memberStatus);
    }

    /**
     * @param userMustCompleteRequiredFields If true, only fields that are also required are counted
     */
    public static boolean checkUserDetailRequirements(Context context, boolean isPublic, boolean userMustCompleteRequiredFields, int memberStatus) {
        // One flag per profile field for the chosen side. The method returns true if any of the
        // nine is set.
        boolean displayHomeLocation;
        boolean displayImage;
        boolean displayCity;
        boolean displayCompany;
        boolean displayTitle;
        boolean displaySkills;
        boolean displayBio;
        boolean displayLinkedin;
        boolean displayPhone;
        // When only required fields count, a field qualifies only if it is both displayed and
        // required. Otherwise, being displayed is enough.
        if (userMustCompleteRequiredFields) {
            displayHomeLocation = ProfileOptions.displayField(context, ProfileItemType.HOME_LOCATION, isPublic, true, memberStatus) && ProfileOptions.isFieldRequired(context, ProfileItemType.HOME_LOCATION);
            displayImage = ProfileOptions.displayField(context, ProfileItemType.IMAGE, isPublic, true, memberStatus) && ProfileOptions.isFieldRequired(context, ProfileItemType.IMAGE);
            displayCity = ProfileOptions.displayField(context, ProfileItemType.CITY, isPublic, true, memberStatus) && ProfileOptions.isFieldRequired(context, ProfileItemType.CITY);
            displayCompany = ProfileOptions.displayField(context, ProfileItemType.COMPANY, isPublic, true, memberStatus) && ProfileOptions.isFieldRequired(context, ProfileItemType.COMPANY);
            displayTitle = ProfileOptions.displayField(context, ProfileItemType.TITLE, isPublic, true, memberStatus) && ProfileOptions.isFieldRequired(context, ProfileItemType.TITLE);
            displaySkills = ProfileOptions.displayField(context, ProfileItemType.SKILLS, isPublic, true, memberStatus) && ProfileOptions.isFieldRequired(context, ProfileItemType.SKILLS);
            displayBio = ProfileOptions.displayField(context, ProfileItemType.BIO, isPublic, true, memberStatus) && ProfileOptions.isFieldRequired(context, ProfileItemType.BIO);
            displayLinkedin = ProfileOptions.displayField(context, ProfileItemType.LINKEDIN, isPublic, true, memberStatus) && ProfileOptions.isFieldRequired(context, ProfileItemType.LINKEDIN);
            displayPhone = ProfileOptions.displayField(context, ProfileItemType.PHONE, isPublic, true, memberStatus) && ProfileOptions.isFieldRequired(context, ProfileItemType.PHONE);
        } else {
            displayHomeLocation = ProfileOptions.displayField(context, ProfileItemType.HOME_LOCATION, isPublic, true, memberStatus);
            displayImage = ProfileOptions.displayField(context, ProfileItemType.IMAGE, isPublic, true, memberStatus);
            displayCity = ProfileOptions.displayField(context, ProfileItemType.CITY, isPublic, true, memberStatus);
            displayCompany = ProfileOptions.displayField(context, ProfileItemType.COMPANY, isPublic, true, memberStatus);
            displayTitle = ProfileOptions.displayField(context, ProfileItemType.TITLE, isPublic, true, memberStatus);
            displaySkills = ProfileOptions.displayField(context, ProfileItemType.SKILLS, isPublic, true, memberStatus);
            displayBio = ProfileOptions.displayField(context, ProfileItemType.BIO, isPublic, true, memberStatus);
            displayLinkedin = ProfileOptions.displayField(context, ProfileItemType.LINKEDIN, isPublic, true, memberStatus);
            displayPhone = ProfileOptions.displayField(context, ProfileItemType.PHONE, isPublic, true, memberStatus);
        }
        return displayHomeLocation || displayImage || displayCity || displayCompany || displayTitle || displaySkills || displayBio || displayLinkedin || displayPhone;
    }

    /**
     * @param userMustCompleteRequiredFields If true, only fields that are also required are checked
     */
    public static boolean isUserDetailSet(Context context, OnBoardingAssets onboardingAssets, boolean userMustCompleteRequiredFields, int memberStatus) {
        // The profile counts as complete only if both the public and private sides pass. If the
        // public side fails, the private side is not checked.
        return isUserDetailSet(context, onboardingAssets, true, userMustCompleteRequiredFields, memberStatus)
                && isUserDetailSet(context, onboardingAssets, false, userMustCompleteRequiredFields, memberStatus);
    }

    /**
     * @param userMustCompleteRequiredFields If true, only fields that are also required are checked
     */
    public static boolean isUserDetailSet(Context context, OnBoardingAssets onboardingAssets, boolean isPublic, boolean userMustCompleteRequiredFields, int memberStatus) {
        // A missing detail object counts as complete, so this step never blocks onboarding on its
        // own when no detail was loaded.
        if (onboardingAssets.userDetail == null) {
            return true;
        }

        boolean displayHomeLocation;
        boolean displayImage;
        boolean displayCity;
        boolean displayCompany;
        boolean displayTitle;
        boolean displaySkills;
        boolean displayBio;
        boolean displayLinkedin;
        boolean displayPhone;
        // Uses the same field selection rules as checkUserDetailRequirements, so a field is only
        // checked for a value if that method would also count it.
        if (userMustCompleteRequiredFields) {
            displayHomeLocation = ProfileOptions.displayField(context, ProfileItemType.HOME_LOCATION, isPublic, true, memberStatus) && ProfileOptions.isFieldRequired(context, ProfileItemType.HOME_LOCATION);
            displayImage = ProfileOptions.displayField(context, ProfileItemType.IMAGE, isPublic, true, memberStatus) && ProfileOptions.isFieldRequired(context, ProfileItemType.IMAGE);
            displayCity = ProfileOptions.displayField(context, ProfileItemType.CITY, isPublic, true, memberStatus) && ProfileOptions.isFieldRequired(context, ProfileItemType.CITY);
            displayCompany = ProfileOptions.displayField(context, ProfileItemType.COMPANY, isPublic, true, memberStatus) && ProfileOptions.isFieldRequired(context, ProfileItemType.COMPANY);
            displayTitle = ProfileOptions.displayField(context, ProfileItemType.TITLE, isPublic, true, memberStatus) && ProfileOptions.isFieldRequired(context, ProfileItemType.TITLE);
            displaySkills = ProfileOptions.displayField(context, ProfileItemType.SKILLS, isPublic, true, memberStatus) && ProfileOptions.isFieldRequired(context, ProfileItemType.SKILLS);
            displayBio = ProfileOptions.displayField(context, ProfileItemType.BIO, isPublic, true, memberStatus) && ProfileOptions.isFieldRequired(context, ProfileItemType.BIO);
            displayLinkedin = ProfileOptions.displayField(context, ProfileItemType.LINKEDIN, isPublic, true, memberStatus) && ProfileOptions.isFieldRequired(context, ProfileItemType.LINKEDIN);
            displayPhone = ProfileOptions.displayField(context, ProfileItemType.PHONE, isPublic, true, memberStatus) && ProfileOptions.isFieldRequired(context, ProfileItemType.PHONE);
        } else {
            displayHomeLocation = ProfileOptions.displayField(context, ProfileItemType.HOME_LOCATION, isPublic, true, memberStatus);
            displayImage = ProfileOptions.displayField(context, ProfileItemType.IMAGE, isPublic, true, memberStatus);
            displayCity = ProfileOptions.displayField(context, ProfileItemType.CITY, isPublic, true, memberStatus);
            displayCompany = ProfileOptions.displayField(context, ProfileItemType.COMPANY, isPublic, true, memberStatus);
            displayTitle = ProfileOptions.displayField(context, ProfileItemType.TITLE, isPublic, true, memberStatus);
            displaySkills = ProfileOptions.displayField(context, ProfileItemType.SKILLS, isPublic, true, memberStatus);
            displayBio = ProfileOptions.displayField(context, ProfileItemType.BIO, isPublic, true, memberStatus);
            displayLinkedin = ProfileOptions.displayField(context, ProfileItemType.LINKEDIN, isPublic, true, memberStatus);
            displayPhone = ProfileOptions.displayField(context, ProfileItemType.PHONE, isPublic, true, memberStatus);
        }

        // Fields are tested in a fixed order and the first selected field without a value returns
        // false. The image is judged by whether it is the default photo rather than by null.
        if (displayHomeLocation && AppUtil.isNull(onboardingAssets.userDetail.homeLocationId)) {
            return false;
        } else if (displayImage && User.isUsingDefaultPhoto(onboardingAssets.userDetail.image)) {
            return false;
        } else if (displayCity && AppUtil.isNull(onboardingAssets.userDetail.city)) {
            return false;
        } else if (displayCompany && AppUtil.isNull(onboardingAssets.userDetail.company)) {
            return false;
        } else if (displayTitle && AppUtil.isNull(onboardingAssets.userDetail.title)) {
            return false;
        } else if (displaySkills && AppUtil.isNull(onboardingAssets.userDetail.getSkills())) {
            return false;
        } else if (displayBio && AppUtil.isNull(onboardingAssets.userDetail.bio)) {
            return false;
        } else if (displayLinkedin && AppUtil.isNull(onboardingAssets.userDetail.linkedin)) {
            return false;
        } else if (displayPhone && AppUtil.isNull(onboardingAssets.userDetail.phone)) {
            return false;
        }

        // Reached when every selected field has a value, or when no field was selected at all.
        return true;
    }

    public static boolean shouldDisplayPublicCustomPropertyGroups(OnBoardingAssets onboardingAssets, boolean userMustCompleteRequiredFields) {
        return shouldDisplayCustomPropertyGroups(onboardingAssets.publicCustomPropertyGroups, userMustCompleteRequiredFields);
    }

    public static boolean shouldDisplayPrivateCustomPropertyGroups(OnBoardingAssets onboardingAssets, boolean userMustCompleteRequiredFields) {
        return shouldDisplayCustomPropertyGroups(onboardingAssets.privateCustomPropertyGroups, userMustCompleteRequiredFields);
    }

    /**
     * Returns true as soon as any property in any group is marked for display during onboarding.
     * An empty group list, or groups with no such property, give false.
     */
    private static boolean shouldDisplayCustomPropertyGroups(ArrayList<PropertyGroup> propertyGroups, boolean userMustCompleteRequiredFields) {
        for (PropertyGroup currentPropertyGroup : propertyGroups) {
            for (Property currentProperty : currentPropertyGroup.getProperties()) {
                if (currentProperty.displayOnboarding()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @param userMustCompleteRequiredFields If true, only required properties must have a value
     */
    public static boolean arePublicCustomPropertyGroupsReady(OnBoardingAssets onboardingAssets, boolean userMustCompleteRequiredFields) {
        return arePropertyGroupsReady(onboardingAssets.publicCustomPropertyGroups, userMustCompleteRequiredFields);
    }

    /**
     * @param userMustCompleteRequiredFields If true, only required properties must have a value
     */
    public static boolean arePrivateCustomPropertyGroupsReady(OnBoardingAssets onboardingAssets, boolean userMustCompleteRequiredFields) {
        return arePropertyGroupsReady(onboardingAssets.privateCustomPropertyGroups, userMustCompleteRequiredFields);
    }

    /**
     * @param userMustCompleteRequiredFields If true, only required properties must have a value
     */
    private static boolean arePropertyGroupsReady(ArrayList<PropertyGroup> propertyGroups, boolean userMustCompleteRequiredFields) {
        for (PropertyGroup currentPropertyGroup : propertyGroups) {
            for (Property currentProperty : currentPropertyGroup.getProperties()) {
                // In required-only mode an unset optional property is accepted; for example, an
                // unset property with isRequired false passes here but would fail in the other
                // branch.
                if (userMustCompleteRequiredFields) {
                    if (!currentProperty.isValueSet() && currentProperty.isRequired()) {
                        return false;
                    }
                } else {
                    if (!currentProperty.isValueSet()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * The write order must match the parcel constructor field for field; a field added in one
     * place must go in at the same position in the other. onboardingPages is not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (this.onBoardingRequired ? 1 : 0));
        dest.writeByte((byte) (this.userDetailRequired ? 1 : 0));
        dest.writeByte((byte) (this.teamAdmin ? 1 : 0));
        dest.writeByte((byte) (this.teamUser ? 1 : 0));
        dest.writeByte((byte) (this.planRequired ? 1 : 0));
        dest.writeByte((byte) (this.paymentRequired ? 1 : 0));
        dest.writeTypedList(this.publicPlans);
        dest.writeTypedList(this.memberPlans);
        dest.writeParcelable(this.selectedPlan, flags);
        dest.writeParcelable(this.paymentMethod, flags);
        // Written as its stored value rather than recomputed, so the restored object keeps the
        // flag even if paymentMethod changed after construction.
        dest.writeByte((byte) (this.paymentOriginallySet ? 1 : 0));
        dest.writeParcelable(this.userDetail, flags);
        dest.writeTypedList(this.publicCustomPropertyGroups);
        dest.writeTypedList(this.privateCustomPropertyGroups);
        dest.writeInt(this.memberId);
        dest.writeParcelable(team, flags);
        dest.writeInt(this.type);
        dest.writeInt(this.memberStatus);
        dest.writeInt(this.memberPaymentMethodExempt);
        dest.writeByte((byte) (this.activeOnBoarding ? 1 : 0));
        dest.writeByte((byte) (this.publicUserDetailsOriginallySet ? 1 : 0));
        dest.writeByte((byte) (this.privateUserDetailsOriginallySet ? 1 : 0));
    }

    /**
     * Android finds this by the name CREATOR when unparcelling. createFromParcel hands the parcel
     * to the reading constructor.
     */
    public static final Creator CREATOR = new Creator() {
        public OnBoardingAssets createFromParcel(Parcel in) {
            return new OnBoardingAssets(in);
        }

        // Supplies typed arrays for Parcel code that reads arrays of this class.
        public OnBoardingAssets[] newArray(int size) {
            return new OnBoardingAssets[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero means the written contents hold no file descriptors.
        return 0;
    }
}
