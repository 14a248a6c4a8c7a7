/*
 * Records, for one heap dump, a storage position per artifact: a remote and a local slot for each
 * of the dump file, Eclipse file, JSON output, index, metadata and leak-suspect data, plus two
 * upload states. Each constructor fills a different subset of slots and leaves the rest null; the
 * upload states start as NOT_NEEDED. Setters can change any slot afterwards. Equality and hash
 * code read only the six dump-file, JSON and Eclipse positions, so two instances that differ only
 * in index, metadata, leak-suspect or upload fields compare equal and hash alike.
 */
package com.renvalor.heaphero.entity;

import com.renvalor.entity.LocalStoragePosition;
import com.renvalor.entity.RemoteStoragePosition;

public class HDFilesStorageStatus {

    private RemoteStoragePosition      storeHDFileRemotely;
    private LocalStoragePosition       storeHDFileLocally;
    private RemoteStoragePosition      storeEclipseFileRemotely;
    private LocalStoragePosition       storeEclipseFileLocally;
    private RemoteStoragePosition      storeHDJSONRemotely;
    private LocalStoragePosition       storeHDJSONLocally;
    private RemoteStoragePosition      storeIndexRemotely;
    private LocalStoragePosition       storeIndexLocally;
    private RemoteStoragePosition      storeHDMetaDataRemotely;
    private LocalStoragePosition       storeHDMetaDataLocally;
    private RemoteStoragePosition      storeLeakSuspectRemotely;
    private LocalStoragePosition       storeLeakSuspectLocally;

    /**
     * Both upload states start as NOT_NEEDED and change only through their setters; no constructor
     * takes them.
     */
    private UploadPosition             isHDFileStoredRemotely         = UploadPosition.NOT_NEEDED;
    private UploadPosition             isLeakSuspectStoredRemotely    = UploadPosition.NOT_NEEDED;

    /**
     * Only the remote dump-file and remote JSON positions are set; every other position slot stays
     * null.
     */
    public HDFilesStorageStatus(RemoteStoragePosition storeHDFileRemotely, RemoteStoragePosition storeHDJSONRemotely) {
        this.storeHDFileRemotely = storeHDFileRemotely;
        this.storeHDJSONRemotely = storeHDJSONRemotely;
    }

    /**
     * The arguments are grouped as all five remote positions, then all five local ones; the last
     * argument of each group, whatever its name, fills the leak-suspect slot. The Eclipse slots
     * are not among them and stay null.
     */
    public HDFilesStorageStatus(RemoteStoragePosition storeHDFileRemotely, RemoteStoragePosition storeHDJSONRemotely,
            RemoteStoragePosition storeIndexRemotely, RemoteStoragePosition storeHDMetaDataRemotely,
            RemoteStoragePosition storeLeakStorageRemotely,
            LocalStoragePosition storeHDFileLocally, LocalStoragePosition storeHDJSONLocally,
            LocalStoragePosition storeIndexLocally, LocalStoragePosition storeHDMetaDataLocally,
            LocalStoragePosition storeLocalStorageLocally) {

        this.storeHDFileRemotely = storeHDFileRemotely;
        this.storeHDFileLocally = storeHDFileLocally;
        this.storeHDJSONRemotely = storeHDJSONRemotely;
        this.storeHDJSONLocally = storeHDJSONLocally;
        this.storeIndexRemotely = storeIndexRemotely;
        this.storeIndexLocally = storeIndexLocally;
        this.storeHDMetaDataRemotely = storeHDMetaDataRemotely;
        this.storeHDMetaDataLocally = storeHDMetaDataLocally;
        this.storeLeakSuspectRemotely = storeLeakStorageRemotely;
        this.storeLeakSuspectLocally = storeLocalStorageLocally;
    }

    public HDFilesStorageStatus(RemoteStoragePosition storeHDFileRemotely, RemoteStoragePosition storeHDJSONRemotely,
            LocalStoragePosition storeHDFileLocally, LocalStoragePosition storeHDJSONLocally) {
        // Delegates with nulls for index, metadata and leak-suspect positions, so only the
        // dump-file and JSON slots, remote and local, are filled.
        this(storeHDFileRemotely, storeHDJSONRemotely, null, null, null, storeHDFileLocally, storeHDJSONLocally, null, null, null);
    }

    public HDFilesStorageStatus(RemoteStoragePosition storeHDFileRemotely, RemoteStoragePosition storeHDJSONRemotely,
            RemoteStoragePosition storeEclipseFileRemotely, LocalStoragePosition storeHDFileLocally,
            LocalStoragePosition storeHDJSONLocally, LocalStoragePosition storeEclipseFileLocally) {

        // The ten-argument constructor has no Eclipse slots, so the Eclipse positions are assigned
        // after the delegation. Java requires the this(...) call to come first, which is why they
        // cannot be passed in.
        this(storeHDFileRemotely, storeHDJSONRemotely, null, null, null, storeHDFileLocally, storeHDJSONLocally, null, null, null);

        this.storeEclipseFileRemotely = storeEclipseFileRemotely;
        this.storeEclipseFileLocally = storeEclipseFileLocally;
    }

    public RemoteStoragePosition getStoreHDFileRemotely() {
        return storeHDFileRemotely;
    }

    public LocalStoragePosition getStoreHDFileLocally() {
        return storeHDFileLocally;
    }

    public void setStoreHDFileLocally(LocalStoragePosition storeHDFileLocally) {
        this.storeHDFileLocally = storeHDFileLocally;
    }

    public LocalStoragePosition getStoreHDJSONLocally() {
        return storeHDJSONLocally;
    }

    public void setStoreHDJSONLocally(LocalStoragePosition storeHDJSONLocally) {
        this.storeHDJSONLocally = storeHDJSONLocally;
    }

    public void setStoreHDFileRemotely(RemoteStoragePosition storeHDFileRemotely) {
        this.storeHDFileRemotely = storeHDFileRemotely;
    }

    public RemoteStoragePosition getStoreHDJSONRemotely() {
        return storeHDJSONRemotely;
    }

    public void setStoreHDJSONRemotely(RemoteStoragePosition storeHDJSONRemotely) {
        this.storeHDJSONRemotely = storeHDJSONRemotely;
    }

    public RemoteStoragePosition getStoreEclipseFileRemotely() {
        return storeEclipseFileRemotely;
    }

    public void setStoreEclipseFileRemotely(RemoteStoragePosition storeEclipseFileRemotely) {
        this.storeEclipseFileRemotely = storeEclipseFileRemotely;
    }

    public LocalStoragePosition getStoreEclipseFileLocally() {
        return storeEclipseFileLocally;
    }

    public void setStoreEclipseFileLocally(LocalStoragePosition storeEclipseFileLocally) {
        this.storeEclipseFileLocally = storeEclipseFileLocally;
    }

    /**
     * Despite the is-prefix this returns the UploadPosition value, not a boolean.
     */
    public UploadPosition isHDFileStoredRemotely() {
        return isHDFileStoredRemotely;
    }

    public void setHDFileStoredRemotely(UploadPosition isHDFileStoredRemotely) {
        this.isHDFileStoredRemotely = isHDFileStoredRemotely;
    }

    public RemoteStoragePosition getStoreIndexRemotely() {
        return storeIndexRemotely;
    }

    public void setStoreIndexRemotely(RemoteStoragePosition storeIndexRemotely) {
        this.storeIndexRemotely = storeIndexRemotely;
    }

    public LocalStoragePosition getStoreIndexLocally() {
        return storeIndexLocally;
    }

    public void setStoreIndexLocally(LocalStoragePosition storeIndexLocally) {
        this.storeIndexLocally = storeIndexLocally;
    }

    public RemoteStoragePosition getStoreHDMetaDataRemotely() {
        return storeHDMetaDataRemotely;
    }

    public void setStoreHDMetaDataRemotely(RemoteStoragePosition storeHDMetaDataRemotely) {
        this.storeHDMetaDataRemotely = storeHDMetaDataRemotely;
    }

    public LocalStoragePosition getStoreHDMetaDataLocally() {
        return storeHDMetaDataLocally;
    }

    public void setStoreHDMetaDataLocally(LocalStoragePosition storeHDMetaDataLocally) {
        this.storeHDMetaDataLocally = storeHDMetaDataLocally;
    }

    public RemoteStoragePosition getStoreLeakSuspectRemotely() {
        return storeLeakSuspectRemotely;
    }

    public void setStoreLeakSuspectRemotely(RemoteStoragePosition storeLeakSuspectRemotely) {
        this.storeLeakSuspectRemotely = storeLeakSuspectRemotely;
    }

    public LocalStoragePosition getStoreLeakSuspectLocally() {
        return storeLeakSuspectLocally;
    }

    public void setStoreLeakSuspectLocally(LocalStoragePosition storeLeakSuspectLocally) {
        this.storeLeakSuspectLocally = storeLeakSuspectLocally;
    }

    public UploadPosition getIsLeakSuspectStoredRemotely() {
        return isLeakSuspectStoredRemotely;
    }

    public void setIsLeakSuspectStoredRemotely(UploadPosition isLeakSuspectStoredRemotely) {
        this.isLeakSuspectStoredRemotely = isLeakSuspectStoredRemotely;
    }

    /**
     * Reads the same six positions that equals compares, in a fixed order with the usual 31
     * multiplier and 0 for null. This keeps equal instances hashing alike; a position added to
     * equals must be added here too.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((storeEclipseFileLocally == null) ? 0 : storeEclipseFileLocally.hashCode());
        result = prime * result + ((storeEclipseFileRemotely == null) ? 0 : storeEclipseFileRemotely.hashCode());
        result = prime * result + ((storeHDFileLocally == null) ? 0 : storeHDFileLocally.hashCode());
        result = prime * result + ((storeHDFileRemotely == null) ? 0 : storeHDFileRemotely.hashCode());
        result = prime * result + ((storeHDJSONLocally == null) ? 0 : storeHDJSONLocally.hashCode());
        result = prime * result + ((storeHDJSONRemotely == null) ? 0 : storeHDJSONRemotely.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        HDFilesStorageStatus other = (HDFilesStorageStatus) obj;
        // Positions are compared with != (reference identity), not equals(), so two distinct but
        // equal-valued position objects make instances unequal. Null matches only null.
        if (storeEclipseFileLocally != other.storeEclipseFileLocally)
            return false;
        if (storeEclipseFileRemotely != other.storeEclipseFileRemotely)
            return false;
        if (storeHDFileLocally != other.storeHDFileLocally)
            return false;
        if (storeHDFileRemotely != other.storeHDFileRemotely)
            return false;
        if (storeHDJSONLocally != other.storeHDJSONLocally)
            return false;
        if (storeHDJSONRemotely != other.storeHDJSONRemotely)
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Lists the dump-file, Eclipse, JSON, index and metadata positions; the leak-suspect
        // positions and both upload states are not included in the text.
        return "HDFilesStorageStatus [storeHDFileRemotely=" + storeHDFileRemotely + ", storeHDFileLocally="
                + storeHDFileLocally + ", storeEclipseFileRemotely=" + storeEclipseFileRemotely
                + ", storeEclipseFileLocally=" + storeEclipseFileLocally + ", storeHDJSONRemotely="
                + storeHDJSONRemotely + ", storeHDJSONLocally=" + storeHDJSONLocally + ", storeIndexRemotely=" + storeIndexRemotely 
                + ", storeIndexLocally=" + storeIndexLocally + ", storeHDMetaDataRemotely=" + storeHDMetaDataRemotely 
                + ", storeHDMetaDataLocally=" + storeHDMetaDataLocally + "]";
    }
}
