/*
 * Mutable user profile implementing Parcelable, holding identity, body measures, friend status, a
 * track and heart-rate zones. Most fields use plain getters and setters. setError keeps isError in
 * step with error. Cardio zones are kept both as a comma string and as an integer list that is
 * parsed lazily; setCardioZones clears the list so it is parsed again. Only userId, login, name
 * and colorPosition cross a Parcel, in that order, so a User rebuilt through CREATOR loses every
 * other field.
 */
package com.cyrotia.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class User implements Parcelable {

    /**
     * Friend relation held in frStatus; every new instance starts at NOT_FRIEND, whichever
     * constructor builds it.
     */
    public static enum FRIEND_STATUS {

        NOT_FRIEND, FRIEND, OFFERED, NOT_YET_ACCEPTED
    }

    /**
     * Only setError writes this flag or the error string, so the two always agree.
     */
    private boolean isError = false;
    private String error = null;
    private String userId = null;
    private String login = null;
    private String name = null;
    private String hash = null;
    private String birthday = null;
    private String sex = null;
    private String avatar = null;
    private String boat = null;
    private String screens = null;
    private Bitmap bAvatar = null;
    private String urlAvatar = null;
    private String urlPhoto = null;
    private boolean subscription = false;
    private String cardioZones = null;
    /**
     * Parsed form of cardioZones; null means not yet parsed, and getCardioZonesList fills it on
     * demand.
     */
    private ArrayList<Integer> cardioZonesList = null;
    private String bib = null;
    private String sportClub = null;

    private boolean online = false;
    private boolean onMap = false;
    /**
     * -1 means no colour position has been assigned; this value is one of the four that travel
     * through a Parcel.
     */
    private int colorPosition = -1;
    private int weight = 0;
    private int height = 0;
    private int hrMax = 0;

    private Track track = null;
    private FRIEND_STATUS frStatus = FRIEND_STATUS.NOT_FRIEND;

    /**
     * NaN marks a value that has not been set; any comparison with NaN is false, so test with
     * Float.isNaN.
     */
    private float distance = Float.NaN;
    private float points = Float.NaN;

    public final static String USER_SOCIAL_FB = "fb_";
    public final static String USER_SOCIAL_VK = "vk_";
    public final static String USER_SOCIAL_GP = "gp_";

    /**
     * Runs initCardioZones while hrMax is still zero, so the defaults always come from the 185
     * fallback.
     */
    public User() {
        initCardioZones();
    }

    /**
     * Restores only the parcelled fields and skips initCardioZones, so cardioZones stays null and
     * getCardioZonesList yields an empty list.
     */
    public User(Parcel in) {
        super();
        readFromParcel(in);
    }

    /**
     * Passing null clears the error state; any non-null string, even an empty one, makes isErr
     * return true.
     */
    public void setError(String error) {
        this.error = error;
        this.isError = (error != null);
    }

    public String getError() {
        return error;
    }

    public boolean isErr() {
        return isError;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getLogin() {
        return login;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getHash() {
        return hash;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isOnline() {
        return online;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public int getWeight() {
        return weight;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    public void setHrMax(int hrMax) {
        this.hrMax = hrMax;
    }

    public int getHrMax() {
        return hrMax;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getSex() {
        return sex;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public float getDistance() {
        return distance;
    }

    public void setOnMap(boolean onMap) {
        this.onMap = onMap;
    }

    public boolean isOnMap() {
        return onMap;
    }

    public int getColorPosition() {
        return colorPosition;
    }

    public void setColorPosition(int colorPosition) {
        this.colorPosition = colorPosition;
    }

    public void setBAvatar(Bitmap bAvatar) {
        this.bAvatar = bAvatar;
    }

    public Track getTrack() {
        return track;
    }

    public void setTrack(Track track) {
        this.track = track;
    }

    public Bitmap getBAvatar() {
        return bAvatar;
    }

    /**
     * Writes four fields; readFromParcel must read them back in this exact order and type, or the
     * values land in the wrong fields.
     */
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(userId);
        dest.writeString(login);
        dest.writeString(name);
        dest.writeInt(colorPosition);

    }

    private void readFromParcel(Parcel in) {

        userId = in.readString();
        login = in.readString();
        name = in.readString();
        colorPosition = in.readInt();

    }

    /**
     * Zero: the parcelled data holds no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild a User from a Parcel through the Parcel constructor; newArray
     * returns an array whose slots are null.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        public User[] newArray(int size) {
            return new User[size];
        }

    };

    public void setBoat(String boat) {
        this.boat = boat;
    }

    public String getBoat() {
        return boat;
    }

    public void setScreens(String screens) {
        this.screens = screens;
    }

    public String getScreens() {
        return screens;
    }

    public void setPoints(float points) {
        this.points = points;
    }

    public float getPoints() {
        return points;
    }

    public void setUrlAvatar(String urlAvatar) {
        this.urlAvatar = urlAvatar;
    }

    public String getUrlAvatar() {
        return urlAvatar;
    }

    public void setUrlPhoto(String urlPhoto) {
        this.urlPhoto = urlPhoto;
    }

    public String getUrlPhoto() {
        return urlPhoto;
    }

    public void setSubscription(boolean subscription) {
        this.subscription = subscription;
    }

    public boolean isSubscription() {
        return subscription;
    }

    /**
     * Clears the parsed list so the next getCardioZonesList call parses the new string.
     */
    public void setCardioZones(String cardioZones) {
        this.cardioZones = cardioZones;
        this.cardioZonesList = null;
    }

    public String getCardioZones() {
        return cardioZones;
    }

    public FRIEND_STATUS getFrStatus() {
        return frStatus;
    }

    public void setFrStatus(FRIEND_STATUS frStatus) {
        this.frStatus = frStatus;
    }

    public void setBib(String bib) {
        this.bib = bib;
    }

    public String getBib() {
        return bib;
    }

    public void setSportClub(String sportClub) {
        this.sportClub = sportClub;
    }

    public String getSportClub() {
        return sportClub;
    }

    /**
     * Parses on first use; the returned list is the stored instance, so a caller's edits persist
     * until setCardioZones runs.
     */
    public ArrayList<Integer> getCardioZonesList() {
        if (cardioZonesList == null)
            updateCardioZonesList();
        return cardioZonesList;
    }

    /**
     * Does not update cardioZones, so the string and the list can disagree afterwards.
     */
    public void setCardioZonesList(ArrayList<Integer> cardioZonesList) {
        this.cardioZonesList = cardioZonesList;
    }

    /**
     * Splits on commas and keeps only the pieces that Integer.parseInt accepts, dropping the rest
     * silently. For example, "150, 160,x" gives [150], because both the piece with a leading space
     * and the letter fail to parse.
     */
    private void updateCardioZonesList() {
        cardioZonesList = new ArrayList<Integer>();
        if (cardioZones != null) {
            String[] arrZones = cardioZones.split(",");
            for (String zone : arrZones) {
                try {
                    int z = Integer.parseInt(zone);
                    cardioZonesList.add(z);
                } catch (NumberFormatException e) {
                }
            }
        }

    }

    // Builds five default zones from 90% down to 50% of the maximum heart rate
    private void initCardioZones() {
        // Fills in defaults only when no zone string exists yet.
        if (cardioZones == null) {
            cardioZones = "";
            cardioZonesList = new ArrayList<Integer>();
            float fHrMax = getHrMax();
            // A zero hrMax falls back to 185 so the zones are never all zero.
            if (fHrMax == 0)
                fHrMax = 185;
            // i is a float counter running from 0 to 4. fZone drops by 0.1 on each pass in float
            // arithmetic, so the later factors are not exact tenths and the int cast truncates.
            // For example, the first zone is (int)(185 × 0.9f), which gives 166.
            for (float fZone = 0.9f, i = 0; i < 5; i++, fZone -= 0.1) {
                int hr = (int) (fHrMax * fZone);
                cardioZones += hr + ",";
                cardioZonesList.add(hr);
            }
            // Drops the trailing comma that the loop leaves after the last zone.
            if (cardioZones.length() > 0)
                cardioZones = cardioZones.substring(0, cardioZones.length() - 1);
        }
    }




}
