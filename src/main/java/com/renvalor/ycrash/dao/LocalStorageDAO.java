/*
 * Keeps every record of one entity type as a single JSON array of UniversalObject on the first
 * line of a file reached through StorageMan; subclasses supply the path and the conversion to and
 * from business objects. Each insert, update and delete reads the whole array, changes it in
 * memory and writes the whole file back while holding one static lock. Insert numbers records from
 * 1, and update, delete and the lookups match records by that id. The by-id lookup and the status
 * change convert to NotificationRule, whatever the type parameter.
 */
package com.renvalor.ycrash.dao;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.dao.transformer.NotificationRuleTransformer;
import com.renvalor.ycrash.entity.NotificationRule;
import com.renvalor.ycrash.entity.UniversalObject;
import com.renvalor.ycrash.storage.StorageMan;
import com.renvalor.ycrash.storage.StorageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class LocalStorageDAO<T>
{
    private static final Logger s_logger = LogManager.getLogger(LocalStorageDAO.class);
    
    /**
     * Static, so every subclass and instance serialises through it even when they use different
     * files; selectAll and selectById called on their own do not take it.
     */
    private static final Object s_storageLock = new Object();
    
    public abstract String getStoragePath();
    
    protected abstract List<T> transformToBusinessObjects(List<UniversalObject> uos);
    
    protected abstract UniversalObject transformToUniversalObject(T businessObject);

    public void insert(T businessObject)
    {
        if(businessObject == null)
        {
            return;
        }
        
        UniversalObject uo = transformToUniversalObject(businessObject);
        
        synchronized(s_storageLock)
        {
            List<UniversalObject> allRecords = selectAllObjects();
            
            // The new id is one more than the last record's, not the largest. Example: ids 1, 2, 5
            // give 6, and an empty store gives 1; after the last record 3 of 1, 2, 3 is deleted,
            // the next insert again gets 3.
            int newRecordId = 1;
            if(allRecords.size() > 0)
            {
                int lastRecordIndex = allRecords.size() - 1;
                newRecordId = allRecords.get(lastRecordIndex).getId() + 1;
            }
            
            uo.setId(newRecordId);
            
            allRecords.add(uo);
            
            // The whole list, new record included, is written in one create call; a read failure
            // in selectAllObjects throws before this and leaves the file untouched.
            String newContent = new Gson().toJson(allRecords);
            
            StorageMan storage = StorageUtil.getStorageMan();
            storage.create(getStoragePath(), Arrays.asList(newContent));
        }
    }

    public boolean delete(Integer id)
    {
        try
        {
            synchronized(s_storageLock)
            {
                List<UniversalObject> allRecords = selectAllObjects();
                // Only the first record with the id is removed. If none matches, the unchanged
                // list is still written back and the call still returns true.
                for(Iterator<UniversalObject> iterator = allRecords.iterator(); iterator.hasNext(); )
                {
                    UniversalObject uo = iterator.next();
                    if(uo.getId().equals(id))
                    {
                        //delete this one
                        iterator.remove();
                        break;
                    }
                }
                
                deleteAllInsertNewObjects(allRecords);
            }
            
            return Boolean.TRUE;
        }
        catch(Exception e)
        {
            // Read failures from selectAllObjects and a record without an id end up here, so
            // delete reports false instead of throwing.
            s_logger.error("Failed to delete(): " + ExceptionUtil.getDetails(e));
            return Boolean.FALSE;
        }
    }

    public void update(T businessObject)
    {
        if(businessObject == null)
        {
            return;
        }
        
        UniversalObject uo = transformToUniversalObject(businessObject);
        
        synchronized(s_storageLock)
        {
            List<UniversalObject> allRecords = selectAllObjects();
            for(Iterator<UniversalObject> iterator = allRecords.iterator(); iterator.hasNext(); )
            {
                UniversalObject dbUObject = iterator.next();
                // No match leaves the records unchanged and adds nothing, so update never inserts;
                // merging the fields is left to UniversalObject.update.
                if(dbUObject.getId().equals(uo.getId()))
                {
                    dbUObject.update(uo);
                    break;
                }
            }

            deleteAllInsertNewObjects(allRecords);
        }
    }

    /**
     * Id 0 is ignored, and so is an id for which selectById finds no record.
     * The cast assumes T is NotificationRule.
     */
    public void updateStatus(int id, String isActive)
    {
        if(id == 0)
        {
            return;
        }
        
        // update takes this lock again on the same thread; Java monitors are reentrant, so this
        // nests without blocking and keeps the read and the write in one critical section.
        synchronized(s_storageLock)
        {
            NotificationRule object = selectById(id);
            if(object == null)
            {
                return;
            }
            object.setStatus(isActive);
            update((T)object);
        }
    }
    
    /**
     * A missing file is treated as an empty store; a file that exists but cannot be read or parsed
     * throws, so that insert, update and delete do not overwrite it. The list returned is mutable,
     * and insert, update and delete modify it in place.
     */
    protected List<UniversalObject> selectAllObjects()
    {
        try
        {
            StorageMan storage = StorageUtil.getStorageMan();
            List<String> fileContent = null;
            
            try
            {
                // A read exception is swallowed here; the existence check below tells a missing
                // file, treated as empty, apart from one that exists but could not be read.
                fileContent = storage.read(getStoragePath());
            }
            catch(Exception e)
            {
                //Do nothing
            }
            if(fileContent == null && storage.doesExist(getStoragePath()))
            {
                throw new IllegalStateException("Failed to read: " + getStoragePath());
            }
           
            if(fileContent != null)
            {
                Gson gson = new Gson();
                
                // Only the first line is parsed, as every write puts the whole array on one line.
                // The empty line written by deleteAll parses to null and falls through to the
                // empty list.
                List<UniversalObject> allRecords = gson.fromJson(fileContent.get(0), new TypeToken<List<UniversalObject>>(){}.getType());
                if(allRecords != null)
                {
                    return allRecords;
                }
            }
        }
        catch(Exception e)
        {
            s_logger.error("Failed to selectAll(): " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Failed to selectAll(): " + e.getMessage(), e);
        }
       
        return new ArrayList<>(1);
    }
    
    public List<T> selectAll()
    {
        try
        {
            StorageMan storage = StorageUtil.getStorageMan();
            List<String> fileContent = null;
            
            try
            {
                // Unlike selectAllObjects, no existence check follows: an unreadable or unparsable
                // file is logged and read as an empty list, so storage errors never escape this
                // method.
                fileContent = storage.read(getStoragePath());
            }
            catch(Exception e)
            {
                //Do nothing
            }
           
            if(fileContent != null)
            {
                Gson gson = new Gson();
                
                List<UniversalObject> allRecords = gson.fromJson(fileContent.get(0), new TypeToken<List<UniversalObject>>(){}.getType());
                if(allRecords != null)
                {
                    return transformToBusinessObjects(allRecords);
                }
            }
        }
        catch(Exception e)
        {
            s_logger.error("Failed to selectAll(): " + ExceptionUtil.getDetails(e));
        }
       
        return new ArrayList<>(1);
    }

    /**
     * The records of the request's organisation: this store is one file for all of them.
     */
    public List<T> selectAll(javax.servlet.http.HttpServletRequest req)
    {
        return selectAll();
    }

    public NotificationRule selectById(int id)
    {
        // Returns the first match; the int id is boxed for the Integer comparison, so id 7 matches
        // a record whose id is 7.
        List<UniversalObject> allRecords = selectAllObjects();
        for(Iterator<UniversalObject> iterator = allRecords.iterator(); iterator.hasNext(); )
        {
            UniversalObject dbUObject = iterator.next();
            if(dbUObject.getId().equals(id))
            {
                return NotificationRuleTransformer.transformToNotification(dbUObject);
            }
        }
       
        return null;
    }

    public boolean deleteAll()
    {
        StorageMan storage = StorageUtil.getStorageMan();
        // A single empty line, which both selectAllObjects and selectAll read as an empty store.
        storage.create(getStoragePath(), Arrays.asList(""));
        
        return Boolean.TRUE;
    }
  
    protected void deleteAllInsertNewObjects(List<UniversalObject> uos)
    {
        // Null leaves the file as it is; otherwise the file is emptied and then rewritten with the
        // whole list as one JSON line, the same format insert writes.
        if(uos == null) return;
        
        deleteAll();
        
        String newContent = new Gson().toJson(uos);
        
        StorageMan storage = StorageUtil.getStorageMan();
        storage.create(getStoragePath(), Arrays.asList(newContent));
    }
}
