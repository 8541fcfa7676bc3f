package qlc.postmaster.framework;

public   class ConfigEntry {
    /**
     * The entry name.
     */
    private String name;

    private boolean active;
    private boolean readOnly;
    private String description;
    private boolean required;

    /**
     * Constructs an instance of this class from the supplied parameters.
     * @param name The name.
     */
    public ConfigEntry(String name) {
        this.name = "";
        this.active = false;
        this.readOnly = false;
        this.description = "";
        this.required = false;
        this.name = name;
    }

    public ConfigEntry(String name,boolean active) {
        this.name = "";
        this.active = false;
        this.readOnly = false;
        this.description = "";
        this.required = false;
        this.name = name;
        this.active = active;
    }

    public ConfigEntry(String name,boolean active,String description,boolean readOnly,boolean required) {
        this.name = "";
        this.active = false;
        this.readOnly = false;
        this.description = "";
        this.required = false;
        this.name = name;
        this.active = active;
        this.readOnly = readOnly;
        this.description = description;
        this.required = required;
    }
    
    /**
     * Returns the entry name.
     * @return The entry name.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the entry name to that supplied.
     * @param name The entry name.
     */
    public void setName(String name) {
        this.name = name;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return this.active;
    }

    /**
     * Determines if this instance equals the object supplied.
     * @param obj The object supplied
     * @return If this instance equals the object supplied.
     */
    public boolean equals(Object obj) {
        return name.equalsIgnoreCase(((ConfigEntry)obj).getName());
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() {
        return this.readOnly;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isRequired() {
        return this.required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }
}
