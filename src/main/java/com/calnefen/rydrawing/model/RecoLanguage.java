/*
 * Describes one recognition language entry: key, display name, version, a state code, a deletable
 * flag and a logo id. The constructors set different subsets of these fields, so unset strings can
 * be null or empty depending on which constructor was used.
 */
package com.calnefen.rydrawing.model;

public class RecoLanguage {
    private String key;
    private String name;
    private String version;
    private int state;
    private boolean isdeleteable;
    private int logoId;

    /**
     * The only constructor that starts the strings as empty rather than null. logoId stays 0.
     */
    public RecoLanguage() {
        key = "";
        name = "";
        version = "";
        state = 0x00;
        isdeleteable = false;
    }

    public RecoLanguage(String key, String name, String version, int
            state, boolean isdeleteable, int logoId) {
        this.key = key;
        this.name = name;
        this.version = version;
        this.state = state;
        this.isdeleteable = isdeleteable;
        this.logoId = logoId;
    }

    /**
     * State is left at 0 and the deletable flag at false.
     */
    public RecoLanguage(String key, String name, String version, int logoId) {
        this.key = key;
        this.name = name;
        this.version = version;
        this.logoId = logoId;
    }

    /**
     * Version is left null here, unlike the no-argument constructor.
     */
    public RecoLanguage(String key, String name, int state, int logoId) {
        this.key = key;
        this.name = name;
        this.state = state;
        this.logoId = logoId;
    }

    public String getKey() {
        return key;
    }

    public int getLogoId() {
        return logoId;
    }

    public String getName() {
        return name;
    }

    public int getState() {
        return state;
    }

    public String getVersion() {
        return version;
    }

    public boolean isIsdeleteable() {
        return isdeleteable;
    }

    /**
     * Writes the same field as setIsdeleteable, so the two setters are interchangeable.
     */
    public void setDeleteable(boolean deleteable) {
        isdeleteable = deleteable;
    }

    public void setIsdeleteable(boolean isdeleteable) {
        this.isdeleteable = isdeleteable;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLogoId(int logoId) {
        this.logoId = logoId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
