/*
 * Holds what the app knows about one map place: its name and texts, position, height range, tap
 * and show distances, meet rate, icon, marker, importance, music, 3D model settings and battle
 * values. The constructor fills every field except Marker, BGMFile and ThreeDFilePath through the
 * setters; those keep their initial values until their own setters are called. GLRendererCage
 * reads the 3D name, path and height range from the instance selected in MapsActivity.profsList
 * and writes the resolved model path back through set3DFile.
 */
package com.example.user.kendaigo;

import com.google.android.gms.maps.model.Marker;

import java.io.File;

/**
 * Accessors are package-private, so only classes in this package read or change a place;
 * is_downloading_3D is the one public field.
 */
public class LatLngBean
{

    //場所の名前
    private String Title = "";
    //場所の詳細
    private String Snippet = "";
    //Tap時の説明
    private String Message = "";
    //緯度
    private Float Latitude = null;
    //経度
    private Float Longitude = null;
    //底面の高さ
    private Float Bottom = null;
    //天面の高さ
    private Float Top = null;
    //Tap判定長さ
    private Float DistTapJudge = null;
    //表示判定距離
    private Float DistShowJudge = null;
    //出会い率(1~0 1:出会いやすい 0:出会いにくい)
    private Float MeetRate = null;
    //劔界のアイコン
    private int Icon = R.drawable.my_marker;
    //劔界のアイコンのファイル名
    private String IconString = "";
    //MarkerのLatLngBeanの対応
    private Marker Marker = null;
    //Boss劔界ならtrue
    private Boolean Importance = false;
    //BGM
    private String BGMString = null;
    /**
     * Not set by the constructor; null until setBGMFile is called.
     */
    private File BGMFile = null;
    //3D
    private String ThreeDString = null;
    /**
     * Empty means no model file is resolved yet; GLRendererCage checks for the empty string and
     * then stores the .objx or .daex path here.
     */
    private String ThreeDFilePath = "";
    /**
     * ThreeDTop minus ThreeDBottom sets the model's on-screen height in GLRendererCage, and that
     * difference times 1000 its max radius.
     */
    private Float ThreeDBottom = null;
    private Float ThreeDTop = null;
    private Float ThreeDDirection = null;
    //強い劔
    private int StrongEnemy;
    //弱い劔
    private int WeakEnemy;
    //Boss劔界を破壊するのに必要なもの
    private float[] destroyCondition;
    //秘太刀を使った時の威力倍率
    private float doubleAttack;
    //３Ｄファイルをダウンロード中変数
    public String is_downloading_3D = "none";

    //コンストラクタ
    public LatLngBean(String title, String snippet, float Lat, float Lng, float bottom, float top, float distShowJudge, float distTapJudge, float meetRate,
               String icon_string, int icon, String message, Boolean importance, String bgm_string, String threeD_string, float threeDBottom, float threeDTop, float threeDDirection, int strongEnemy, int weakEnemy, float[] destroyCondition, float doubleAttack){
        // Primitive float arguments are boxed on the way in, so the Float fields set here are
        // never null after construction.
        setTitle(title);
        setSnippet(snippet);
        setLatitude(Lat);
        setLongitude(Lng);
        setBottom(bottom);
        setTop(top);
        setDistShowJudge(distShowJudge);
        setDistTapJudge(distTapJudge);
        setMeetRate(meetRate);
        setIconString(icon_string);
        setIcon(icon);
        setMessage(message);
        // importance is unboxed when passed to setImportance, so a null argument throws
        // NullPointerException.
        setImportance(importance);
        setBGMString(bgm_string);
        set3DString(threeD_string);
        set3DBottom(threeDBottom);
        set3DTop(threeDTop);
        set3DDirection(threeDDirection);
        setStrongEnemy(strongEnemy);
        setWeakEnemy(weakEnemy);
        setDestroyCondition(destroyCondition);
        setDoubleAttack(doubleAttack);
    }

    String getTitle(){
        return Title;
    }
    void setTitle(String title){
        Title = title;
    }
    String getMessage(){
        return Message;
    }
    void setMessage(String message){
        Message = message;
    }
    String getSnippet(){
        return Snippet;
    }
    void setSnippet(String snippet){
        Snippet = snippet;
    }
    Float getLatitude(){
        return Latitude;
    }
    void setLatitude(Float Lat){
        Latitude = Lat;
    }
    Float getLongitude(){
        return Longitude;
    }
    void setLongitude(Float Lng){
        Longitude = Lng;
    }
    Float getBottom(){
        return Bottom;
    }
    void setBottom(Float bottom){
        Bottom = bottom;
    }
    Float getTop(){
        return Top;
    }
    void setTop(Float top){
        Top = top;
    }
    Float getDistTapJudge(){
        return DistTapJudge;
    }
    void setDistTapJudge(Float distTapJudge){
        DistTapJudge = distTapJudge;
    }
    Float getDistShowJudge(){
        return DistShowJudge;
    }
    void setDistShowJudge(Float distShowJudge){
        DistShowJudge = distShowJudge;
    }
    Float getMeetRate(){
        return MeetRate;
    }
    void setMeetRate(Float meetRate){
        MeetRate = meetRate;
    }
    int getIcon(){
        return Icon;
    }
    void setIcon(int icon){
        this.Icon = icon;
    }
    String getIconString() { return IconString; }
    void setIconString(String icon_string){ IconString = icon_string; }
    Boolean getImportance(){ return Importance; }
    void setImportance(boolean importance){ this.Importance = importance; }
    Marker getMarker(){ return Marker; }
    void setMarker(Marker marker){ this.Marker = marker; }
    String getBGMString(){ return BGMString; }
    void setBGMString(String bgm_string){ BGMString = bgm_string; }
    File getBGMFile(){ return BGMFile; }
    void setBGMFile(File bgm_file){ BGMFile = bgm_file; }
    String get3DString(){ return ThreeDString; }
    void set3DString(String threeD_string){ ThreeDString = threeD_string; }
    String get3DFile(){ return ThreeDFilePath; }
    void set3DFile(String threeD_file_path){ ThreeDFilePath = threeD_file_path; }
    Float get3DBottom(){ return ThreeDBottom; }
    void set3DBottom(Float threeDBottom){ ThreeDBottom = threeDBottom; }
    Float get3DTop(){ return ThreeDTop; }
    void set3DTop(Float threeDTop){ ThreeDTop = threeDTop; }
    Float get3DDirection(){ return ThreeDDirection; }
    void set3DDirection(Float threeDDirection){ ThreeDDirection = threeDDirection; }
    int getStrongEnemy(){ return StrongEnemy; }
    void setStrongEnemy(int strongEnemy){ StrongEnemy = strongEnemy; }
    int getWeakEnemy(){ return WeakEnemy; }
    void setWeakEnemy(int weakEnemy){ WeakEnemy = weakEnemy; }
    /**
     * Returns the stored array itself, so changes made by a caller alter this place's condition.
     */
    float[] getDestroyCondition(){ return destroyCondition; }
    void setDestroyCondition(float[] destroyCondition){ this.destroyCondition = destroyCondition; }
    float getDoubleAttack(){ return doubleAttack; }
    void setDoubleAttack(float doubleAttack){ this.doubleAttack = doubleAttack; }
}
