/*
 * Holds one DAO per entity for a single session. The constructor copies each DAO's configuration
 * from the master's map, gives the copy its own identity scope of the requested type, and builds
 * the DAO on that copy. It then registers each DAO under its entity class, so the generic session
 * methods can route an entity to the right DAO. The copied configs stay in fields so that
 * clearAllIdentityScopes can empty every cache at once, and the getters expose the prepared DAOs.
 */
package com.calnefen.rydrawing.dao;

import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.account.model.UserInfo;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.NotesUpdate;
import com.calnefen.rydrawing.model.RecoResult;
import com.calnefen.rydrawing.model.SearchHistoryItem;
import com.calnefen.rydrawing.model.StampListInfo;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {
    /**
     * The config fields are per-session copies of the master's configs; the entity objects cached
     * by this session live in their identity scopes.
     */
    private final DaoConfig categoryConfig;

    private final DaoConfig drawingPathConfig;

    private final DaoConfig noteConfig;

    private final DaoConfig notesUpdateConfig;

    private final DaoConfig recoResultConfig;

    private final DaoConfig searchHistoryItemConfig;

    private final DaoConfig stampListInfoConfig;

    private final DaoConfig userInfoConfig;
    private final CategoryDao categoryDao;
    private final DrawingPathDao drawingPathDao;
    private final NoteDao noteDao;
    private final NotesUpdateDao notesUpdateDao;
    private final RecoResultDao recoResultDao;
    private final SearchHistoryItemDao searchHistoryItemDao;
    private final StampListInfoDao stampListInfoDao;
    private final UserInfoDao userInfoDao;


    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // Cloning leaves the master's shared config untouched, so two sessions never share one
        // identity scope; each clone gets its scope before a DAO is built on it.
        this.drawingPathConfig = daoConfigMap.get(DrawingPathDao.class).clone();
        this.drawingPathConfig.initIdentityScope(type);
        this.userInfoConfig = daoConfigMap.get(UserInfoDao.class).clone();
        this.userInfoConfig.initIdentityScope(type);
        this.categoryConfig = daoConfigMap.get(CategoryDao.class).clone();
        this.categoryConfig.initIdentityScope(type);
        this.noteConfig = daoConfigMap.get(NoteDao.class).clone();
        this.noteConfig.initIdentityScope(type);
        this.notesUpdateConfig = daoConfigMap.get(NotesUpdateDao.class).clone();
        this.notesUpdateConfig.initIdentityScope(type);
        this.recoResultConfig = daoConfigMap.get(RecoResultDao.class).clone();
        this.recoResultConfig.initIdentityScope(type);
        this.searchHistoryItemConfig = daoConfigMap.get(SearchHistoryItemDao.class).clone();
        this.searchHistoryItemConfig.initIdentityScope(type);
        this.stampListInfoConfig = daoConfigMap.get(StampListInfoDao.class).clone();
        this.stampListInfoConfig.initIdentityScope(type);
        // Each DAO receives its own cloned config plus this session, so it reads and writes
        // through the identity scope set up just above.
        this.drawingPathDao = new DrawingPathDao(this.drawingPathConfig, this);
        this.userInfoDao = new UserInfoDao(this.userInfoConfig, this);
        this.categoryDao = new CategoryDao(this.categoryConfig, this);
        this.noteDao = new NoteDao(this.noteConfig, this);
        this.notesUpdateDao = new NotesUpdateDao(this.notesUpdateConfig, this);
        this.recoResultDao = new RecoResultDao(this.recoResultConfig, this);
        this.searchHistoryItemDao = new SearchHistoryItemDao(this.searchHistoryItemConfig, this);
        this.stampListInfoDao = new StampListInfoDao(this.stampListInfoConfig, this);
        // The entity class is the key that session-level calls taking an entity or its class use
        // to find the DAO; DrawingPath comes from another package but is stored by DrawingPathDao.
        this.registerDao(DrawingPath.class, this.drawingPathDao);
        this.registerDao(UserInfo.class, this.userInfoDao);
        this.registerDao(Category.class, this.categoryDao);
        this.registerDao(Note.class, this.noteDao);
        this.registerDao(NotesUpdate.class, this.notesUpdateDao);
        this.registerDao(RecoResult.class, this.recoResultDao);
        this.registerDao(SearchHistoryItem.class, this.searchHistoryItemDao);
        this.registerDao(StampListInfo.class, this.stampListInfoDao);
    }

    /**
     * Drops the cached entities in every DAO, so later loads build fresh objects from the database
     * rather than returning ones held from earlier reads in this session.
     */
    public void clearAllIdentityScopes() {
        this.drawingPathConfig.clearIdentityScope();
        this.userInfoConfig.clearIdentityScope();
        this.categoryConfig.clearIdentityScope();
        this.noteConfig.clearIdentityScope();
        this.notesUpdateConfig.clearIdentityScope();
        this.recoResultConfig.clearIdentityScope();
        this.searchHistoryItemConfig.clearIdentityScope();
        this.stampListInfoConfig.clearIdentityScope();
    }

    public CategoryDao getCategoryDao() { return categoryDao; }

    public DrawingPathDao getDrawingPathDao() { return drawingPathDao; }

    public NoteDao getNoteDao() { return noteDao; }

    public NotesUpdateDao getNotesUpdateDao() { return notesUpdateDao; }

    public RecoResultDao getRecoResultDao() { return recoResultDao; }

    public SearchHistoryItemDao getSearchHistoryItemDao() { return searchHistoryItemDao; }

    public StampListInfoDao getStampListInfoDao() { return stampListInfoDao; }

    public UserInfoDao getUserInfoDao() { return userInfoDao; }
}
