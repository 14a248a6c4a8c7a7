/*
 * Stores notification rules through LocalStorageDAO in one file, entity/notification.txt under the
 * ycrash directory, with NotificationRuleTransformer converting in both directions. Its type is
 * the NotificationRule that the base class's selectById and updateStatus assume.
 */
package com.renvalor.ycrash.dao;

import com.renvalor.util.FileUtil;
import com.renvalor.ycrash.dao.transformer.NotificationRuleTransformer;
import com.renvalor.ycrash.entity.NotificationRule;
import com.renvalor.ycrash.entity.UniversalObject;

import java.io.File;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NotificationLSDAO extends LocalStorageDAO<NotificationRule>
{
    private static final Logger s_logger = LogManager.getLogger(NotificationLSDAO.class);
    
    /**
     * Evaluated once, when the class is initialised, from FileUtil.getYcrashDir() and the
     * platform's file separator.
     */
    public static final String STORAGE_PATH = FileUtil.getYcrashDir() + File.separator + "entity" + File.separator + "notification.txt";
    
    @Override
    public String getStoragePath()
    {
        return STORAGE_PATH;
    }
   
    @Override
    protected UniversalObject transformToUniversalObject(NotificationRule businessObject)
    {
        return NotificationRuleTransformer.transformToUniversalObject(businessObject);
    }

    @Override
    protected List<NotificationRule> transformToBusinessObjects(List<UniversalObject> uos)
    {
        return NotificationRuleTransformer.transformToNotifications(uos);
    }
}
