/*
 * Holds one snapshot of readings as a plain mutable bean that can be serialized. There are four
 * parallel groups (pm, co2, ul, el), and each pairs int values with its own Lng, Lat, address and
 * date strings. After them come shared status ints, upload and flag strings, and ten spare ints.
 * Callers fill it through setters in any order and read it through getters; nothing is validated
 * or derived, and toString renders every field as text.
 */
package com.calsalio.core.model;

import java.io.Serializable;

/**
 * Java's default serialization ties stored copies to the shape of this class, so adding, removing,
 * renaming or retyping a field can stop copies written earlier from being read back; change the
 * field list with that in mind.
 */
public class YuanDaDataModel implements Serializable {


    /**
     * The pm group holds three int values, pm3, pm25 and pm10, that share one set of Lng, Lat,
     * address and date strings, unlike the other groups, which carry a single value each.
     */
    private int pm3;
    private int pm25;
    private int pm10;
    /**
     * Lng and Lat are stored as strings, not numbers, so no range or format is checked here; they
     * start as null until set.
     */
    private String pmLng;
    private String pmLat;
    /**
     * Address fields start as the empty string rather than null, so a fresh instance prints
     * pmAddress='' in toString; a setter can still replace it with null.
     */
    private String pmAddress = "";
    /**
     * The date is kept as free text with no parsing, and starts as null.
     */
    private String pmDate;

    /**
     * co2 follows the same layout as the pm group: an int that is 0 until set, which cannot be
     * told apart from a stored 0.
     */
    private int co2;
    private String co2Lng;
    private String co2Lat;
    private String co2Address = "";
    private String co2Date;

    private int ultraviolet;
    private String ulLng;
    private String ulLat;
    private String ulAddress = "";
    private String ulDate;

    private int electrRadiation;
    private String elLng;
    private String elLat;
    private String elAddress = "";
    private String elDate;

    /**
     * other also defaults to the empty string, matching the address fields and updateFlag.
     */
    private String other = "";

    private int pattern;            //模式
    private int fault;              //故障
    private int type;
    /**
     * uploadTime is a string like the per-group dates and starts as null, unlike updateFlag below,
     * which starts empty.
     */
    private String uploadTime;
    private String updateFlag = "";

    /**
     * The ten reserve ints are read and written only through their own getters and setters in this
     * class and are all printed by toString; each starts at 0.
     */
    private int reserve1;
    private int reserve2;
    private int reserve3;
    private int reserve4;
    private int reserve5;
    private int reserve6;
    private int reserve7;
    private int reserve8;
    private int reserve9;
    private int reserve10;

    public int getPm3() {
        return pm3;
    }

    /**
     * Setters assign directly with no checks or side effects, so any int, including negatives, is
     * accepted.
     */
    public void setPm3(int pm3) {
        this.pm3 = pm3;
    }

    public int getPm25() {
        return pm25;
    }

    public void setPm25(int pm25) {
        this.pm25 = pm25;
    }

    public int getPm10() {
        return pm10;
    }

    public void setPm10(int pm10) {
        this.pm10 = pm10;
    }

    public String getPmLng() {
        return pmLng;
    }

    public void setPmLng(String pmLng) {
        this.pmLng = pmLng;
    }

    public String getPmLat() {
        return pmLat;
    }

    public void setPmLat(String pmLat) {
        this.pmLat = pmLat;
    }

    public String getPmAddress() {
        return pmAddress;
    }

    /**
     * Passing null here replaces the empty default, after which getPmAddress returns null and
     * toString prints pmAddress='null'.
     */
    public void setPmAddress(String pmAddress) {
        this.pmAddress = pmAddress;
    }

    public String getPmDate() {
        return pmDate;
    }

    public void setPmDate(String pmDate) {
        this.pmDate = pmDate;
    }

    public int getCo2() {
        return co2;
    }

    public void setCo2(int co2) {
        this.co2 = co2;
    }

    public String getCo2Lng() {
        return co2Lng;
    }

    public void setCo2Lng(String co2Lng) {
        this.co2Lng = co2Lng;
    }

    public String getCo2Lat() {
        return co2Lat;
    }

    public void setCo2Lat(String co2Lat) {
        this.co2Lat = co2Lat;
    }

    public String getCo2Address() {
        return co2Address;
    }

    public void setCo2Address(String co2Address) {
        this.co2Address = co2Address;
    }

    public String getCo2Date() {
        return co2Date;
    }

    public void setCo2Date(String co2Date) {
        this.co2Date = co2Date;
    }

    public int getUltraviolet() {
        return ultraviolet;
    }

    public void setUltraviolet(int ultraviolet) {
        this.ultraviolet = ultraviolet;
    }

    public String getUlLng() {
        return ulLng;
    }

    public void setUlLng(String ulLng) {
        this.ulLng = ulLng;
    }

    public String getUlLat() {
        return ulLat;
    }

    public void setUlLat(String ulLat) {
        this.ulLat = ulLat;
    }

    public String getUlAddress() {
        return ulAddress;
    }

    public void setUlAddress(String ulAddress) {
        this.ulAddress = ulAddress;
    }

    public String getUlDate() {
        return ulDate;
    }

    public void setUlDate(String ulDate) {
        this.ulDate = ulDate;
    }

    public int getElectrRadiation() {
        return electrRadiation;
    }

    public void setElectrRadiation(int electrRadiation) {
        this.electrRadiation = electrRadiation;
    }

    public String getElLng() {
        return elLng;
    }

    public void setElLng(String elLng) {
        this.elLng = elLng;
    }

    public String getElLat() {
        return elLat;
    }

    public void setElLat(String elLat) {
        this.elLat = elLat;
    }

    public String getElAddress() {
        return elAddress;
    }

    public void setElAddress(String elAddress) {
        this.elAddress = elAddress;
    }

    public String getElDate() {
        return elDate;
    }

    public void setElDate(String elDate) {
        this.elDate = elDate;
    }

    public String getOther() {
        return other;
    }

    public void setOther(String other) {
        this.other = other;
    }

    public int getPattern() {
        return pattern;
    }

    public void setPattern(int pattern) {
        this.pattern = pattern;
    }

    public int getFault() {
        return fault;
    }

    public void setFault(int fault) {
        this.fault = fault;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUploadTime() {
        return uploadTime;
    }

    public void setUploadTime(String uploadTime) {
        this.uploadTime = uploadTime;
    }

    public String getUpdateFlag() {
        return updateFlag;
    }

    public void setUpdateFlag(String updateFlag) {
        this.updateFlag = updateFlag;
    }

    public int getReserve1() {
        return reserve1;
    }

    public void setReserve1(int reserve1) {
        this.reserve1 = reserve1;
    }

    public int getReserve2() {
        return reserve2;
    }

    public void setReserve2(int reserve2) {
        this.reserve2 = reserve2;
    }

    public int getReserve3() {
        return reserve3;
    }

    public void setReserve3(int reserve3) {
        this.reserve3 = reserve3;
    }

    public int getReserve4() {
        return reserve4;
    }

    public void setReserve4(int reserve4) {
        this.reserve4 = reserve4;
    }

    public int getReserve5() {
        return reserve5;
    }

    public void setReserve5(int reserve5) {
        this.reserve5 = reserve5;
    }

    public int getReserve6() {
        return reserve6;
    }

    public void setReserve6(int reserve6) {
        this.reserve6 = reserve6;
    }

    public int getReserve7() {
        return reserve7;
    }

    public void setReserve7(int reserve7) {
        this.reserve7 = reserve7;
    }

    public int getReserve8() {
        return reserve8;
    }

    public void setReserve8(int reserve8) {
        this.reserve8 = reserve8;
    }

    public int getReserve9() {
        return reserve9;
    }

    public void setReserve9(int reserve9) {
        this.reserve9 = reserve9;
    }

    public int getReserve10() {
        return reserve10;
    }

    public void setReserve10(int reserve10) {
        this.reserve10 = reserve10;
    }

    /**
     * Builds the text by string concatenation in declaration order; only the address fields, other
     * and updateFlag are wrapped in single quotes, so a null there shows as 'null' while a null
     * Lng, Lat or date shows as bare null. For example, a new instance begins
     * YuanDaDataModel{pm3=0, pm25=0, pm10=0, pmLng=null, pmLat=null, pmAddress='', pmDate=null and
     * continues the same way.
     */
    @Override
    public String toString() {
        return "YuanDaDataModel{" +
                "pm3=" + pm3 +
                ", pm25=" + pm25 +
                ", pm10=" + pm10 +
                ", pmLng=" + pmLng +
                ", pmLat=" + pmLat +
                ", pmAddress='" + pmAddress + '\'' +
                ", pmDate=" + pmDate +
                ", co2=" + co2 +
                ", co2Lng=" + co2Lng +
                ", co2Lat=" + co2Lat +
                ", co2Address='" + co2Address + '\'' +
                ", co2Date=" + co2Date +
                ", ultraviolet=" + ultraviolet +
                ", ulLng=" + ulLng +
                ", ulLat=" + ulLat +
                ", ulAddress='" + ulAddress + '\'' +
                ", ulDate=" + ulDate +
                ", electrRadiation=" + electrRadiation +
                ", elLng=" + elLng +
                ", elLat=" + elLat +
                ", elAddress='" + elAddress + '\'' +
                ", elDate=" + elDate +
                ", other='" + other + '\'' +
                ", pattern=" + pattern +
                ", fault=" + fault +
                ", type=" + type +
                ", uploadTime=" + uploadTime +
                ", updateFlag='" + updateFlag + '\'' +
                ", reserve1=" + reserve1 +
                ", reserve2=" + reserve2 +
                ", reserve3=" + reserve3 +
                ", reserve4=" + reserve4 +
                ", reserve5=" + reserve5 +
                ", reserve6=" + reserve6 +
                ", reserve7=" + reserve7 +
                ", reserve8=" + reserve8 +
                ", reserve9=" + reserve9 +
                ", reserve10=" + reserve10 +
                '}';
    }
}
