package com.obletec.howler;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every stored object. entityId is the row id and stays null until the row is inserted.
 * Serializable, so entities keep their id and times when they travel through a Bundle.
 */
public abstract class Entity implements Serializable {
    private Long entityId;
    private long createdTime = System.currentTimeMillis();
    private long modifiedTime = createdTime;

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public boolean isInserted() {
        return entityId != null;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    /**
     * Applies a server copy; subclasses read their own keys after calling this.
     */
    public void update(JSONObject json) throws JSONException {
    }

    /**
     * Two copies of the same row are equal, so a fresh copy from the database finds the old one
     * in a list. Entities not yet inserted are only equal to themselves.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || obj.getClass() != getClass()) return false;
        return entityId != null && entityId.equals(((Entity) obj).entityId);
    }

    @Override
    public int hashCode() {
        return entityId == null ? System.identityHashCode(this) : entityId.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + entityId;
    }
}
