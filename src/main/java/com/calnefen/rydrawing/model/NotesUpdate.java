/*
 * Plain data holder for one sync record of a note: row id, sync date, a type code, server id, uuid
 * and parent uuid. It has no logic beyond getters, setters and a toString for logging.
 */
package com.calnefen.rydrawing.model;

public class NotesUpdate {
    /**
     * Boxed, so it stays null until a row id is assigned, as after the no-argument constructor.
     */
    private Long id;
    private Long syncDate;
    private int type;
    private String serverId;
    private String uuid;
    private String parentUuid;

    public NotesUpdate(Long id, Long syncDate, int type, String serverId, String uuid, String parentUuid) {
        this.id = id;
        this.syncDate = syncDate;
        this.type = type;
        this.serverId = serverId;
        this.uuid = uuid;
        this.parentUuid = parentUuid;
    }

    public Long getId() {
        return this.id;
    }

    public String getParentUuid() {
        return this.parentUuid;
    }

    public String getServerId() {
        return this.serverId;
    }

    public Long getSyncDate() {
        return this.syncDate;
    }

    public int getType() {
        return this.type;
    }

    public String getUuid() {
        return this.uuid;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setParentUuid(String parentUuid) {
        this.parentUuid = parentUuid;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setSyncDate(Long syncDate) {
        this.syncDate = syncDate;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String toString() {
        // String fields are shown in single quotes, so a null one prints as 'null' while numbers
        // print bare.
        return "NotesUpdate{" +
                "id=" + id +
                ", syncDate=" + syncDate +
                ", type=" + type +
                ", serverId='" + serverId + '\'' +
                ", uuid='" + uuid + '\'' +
                ", parentUuid='" + parentUuid + '\'' +
                '}';
    }

    /**
     * Leaves every reference field null and type at 0, for callers that fill the record through
     * setters.
     */
    public NotesUpdate() {

    }
}
