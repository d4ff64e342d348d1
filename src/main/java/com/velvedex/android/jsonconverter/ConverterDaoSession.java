/*
 * Exposes one database's DAOs. For each DAO it clones the config registered by ConverterDaoMaster,
 * sets that clone's identity scope, builds the DAO, and registers it under its entity class so
 * generic session calls can route to it.
 */
package com.velvedex.android.jsonconverter;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Provides access to all DAOs in this database.
 */
public class ConverterDaoSession extends AbstractDaoSession {

    private final DaoConfig jsonConfig;
    private final DaoConfig urlConfig;

    private final MDL_Recent_JSONDao jsonDao;
    private final MDL_Recent_URLDao urlDao;

    public ConverterDaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The config is cloned so this session's identity scope does not change the master's
        // shared config. If the DAO class was never registered, get returns null and this line
        // throws.
        jsonConfig = daoConfigMap.get(MDL_Recent_JSONDao.class).clone();
        jsonConfig.initIdentityScope(type);

        urlConfig = daoConfigMap.get(MDL_Recent_URLDao.class).clone();
        urlConfig.initIdentityScope(type);

        jsonDao = new MDL_Recent_JSONDao(jsonConfig, this);
        urlDao = new MDL_Recent_URLDao(urlConfig, this);

        // UrlEntity rows go through the JSON DAO, and RecentUrl rows go through the URL DAO.
        registerDao(UrlEntity.class, jsonDao);
        registerDao(RecentUrl.class, urlDao);
    }


    public MDL_Recent_JSONDao getJsonDao() {
        return jsonDao;
    }

    public MDL_Recent_URLDao getUrlDao() {
        return urlDao;
    }

}
