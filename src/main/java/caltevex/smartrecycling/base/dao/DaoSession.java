/*
 * Builds one greenDAO session over a single database, holding a DAO for each of fourteen entity
 * types. The constructor takes a map of prepared per-DAO configurations and gives each DAO its own
 * copy with an identity scope of the requested type. It then constructs each DAO around that copy
 * and this session, and registers the DAO under its entity class. Callers reach a DAO through the
 * matching getter, or through inherited session methods that look the DAO up by an entity's class.
 * The copies stay in fields so that clear() can empty every identity scope at once.
 */
package caltevex.smartrecycling.base.dao;

import java.util.Map;

import caltevex.smartrecycling.base.entity.BarCodeDmCodeInfo;
import caltevex.smartrecycling.base.entity.BarCodeInfo;
import caltevex.smartrecycling.base.entity.CommonUserEntity;
import caltevex.smartrecycling.base.entity.Containers;
import caltevex.smartrecycling.base.entity.DeliveryRecordEntity;
import caltevex.smartrecycling.base.entity.DmCodeVersionEntity;
import caltevex.smartrecycling.base.entity.MonitorImgEntity;
import caltevex.smartrecycling.base.entity.PocEntity;
import caltevex.smartrecycling.base.entity.RubbishPostEntity;
import caltevex.smartrecycling.base.entity.ThrTransactionArchiveEntity;
import caltevex.smartrecycling.base.entity.UploadRunningLogEntity;
import caltevex.smartrecycling.base.entity.UsedVoucherId;
import caltevex.smartrecycling.base.entity.UserLoginStyleEntity;
import caltevex.smartrecycling.base.entity.WriteOffEntity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session configurations, one per DAO. Each is a clone of the map entry, so the identity
     * scope set on it belongs to this session, and clear() reaches it through these fields.
     */
    private final DaoConfig barCodeDmCodeInfoDaoConfig;
    private final DaoConfig barCodeInfoDaoConfig;
    private final DaoConfig commonUserEntityDaoConfig;
    private final DaoConfig containersDaoConfig;
    private final DaoConfig deliveryRecordEntityDaoConfig;
    private final DaoConfig dmCodeVersionEntityDaoConfig;
    private final DaoConfig monitorImgEntityDaoConfig;
    private final DaoConfig pocEntityDaoConfig;
    private final DaoConfig rubbishPostEntityDaoConfig;
    private final DaoConfig thrTransactionArchiveEntityDaoConfig;
    private final DaoConfig uploadRunningLogEntityDaoConfig;
    private final DaoConfig usedVoucherIdDaoConfig;
    private final DaoConfig userLoginStyleEntityDaoConfig;
    private final DaoConfig writeOffEntityDaoConfig;

    /**
     * The DAOs are built once in the constructor, and the getters hand out these same instances
     * for the life of the session.
     */
    private final BarCodeDmCodeInfoDao barCodeDmCodeInfoDao;
    private final BarCodeInfoDao barCodeInfoDao;
    private final CommonUserEntityDao commonUserEntityDao;
    private final ContainersDao containersDao;
    private final DeliveryRecordEntityDao deliveryRecordEntityDao;
    private final DmCodeVersionEntityDao dmCodeVersionEntityDao;
    private final MonitorImgEntityDao monitorImgEntityDao;
    private final PocEntityDao pocEntityDao;
    private final RubbishPostEntityDao rubbishPostEntityDao;
    private final ThrTransactionArchiveEntityDao thrTransactionArchiveEntityDao;
    private final UploadRunningLogEntityDao uploadRunningLogEntityDao;
    private final UsedVoucherIdDao usedVoucherIdDao;
    private final UserLoginStyleEntityDao userLoginStyleEntityDao;
    private final WriteOffEntityDao writeOffEntityDao;

    /**
     * db is the database every DAO runs on, and type selects the identity scope for each DAO.
     * daoConfigMap must hold an entry keyed by each of the fourteen DAO classes: a missing key
     * makes get return null, the clone call then throws NullPointerException, and construction
     * aborts.
     */
    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>,
            DaoConfig> daoConfigMap) {
        // The superclass keeps db for session-wide operations and for the entity-to-DAO registry
        // filled below.
        super(db);

        // Cloning before initIdentityScope leaves the shared map entry unchanged, so two sessions
        // built from the same map get separate entity caches. With IdentityScopeType.Session,
        // loading the same key twice in this session returns the same object; with
        // IdentityScopeType.None nothing is cached.
        barCodeDmCodeInfoDaoConfig = daoConfigMap.get(BarCodeDmCodeInfoDao.class).clone();
        barCodeDmCodeInfoDaoConfig.initIdentityScope(type);

        barCodeInfoDaoConfig = daoConfigMap.get(BarCodeInfoDao.class).clone();
        barCodeInfoDaoConfig.initIdentityScope(type);

        commonUserEntityDaoConfig = daoConfigMap.get(CommonUserEntityDao.class).clone();
        commonUserEntityDaoConfig.initIdentityScope(type);

        containersDaoConfig = daoConfigMap.get(ContainersDao.class).clone();
        containersDaoConfig.initIdentityScope(type);

        deliveryRecordEntityDaoConfig = daoConfigMap.get(DeliveryRecordEntityDao.class).clone();
        deliveryRecordEntityDaoConfig.initIdentityScope(type);

        dmCodeVersionEntityDaoConfig = daoConfigMap.get(DmCodeVersionEntityDao.class).clone();
        dmCodeVersionEntityDaoConfig.initIdentityScope(type);

        monitorImgEntityDaoConfig = daoConfigMap.get(MonitorImgEntityDao.class).clone();
        monitorImgEntityDaoConfig.initIdentityScope(type);

        pocEntityDaoConfig = daoConfigMap.get(PocEntityDao.class).clone();
        pocEntityDaoConfig.initIdentityScope(type);

        rubbishPostEntityDaoConfig = daoConfigMap.get(RubbishPostEntityDao.class).clone();
        rubbishPostEntityDaoConfig.initIdentityScope(type);

        thrTransactionArchiveEntityDaoConfig = daoConfigMap.get(ThrTransactionArchiveEntityDao.class).clone();
        thrTransactionArchiveEntityDaoConfig.initIdentityScope(type);

        uploadRunningLogEntityDaoConfig = daoConfigMap.get(UploadRunningLogEntityDao.class).clone();
        uploadRunningLogEntityDaoConfig.initIdentityScope(type);

        usedVoucherIdDaoConfig = daoConfigMap.get(UsedVoucherIdDao.class).clone();
        usedVoucherIdDaoConfig.initIdentityScope(type);

        userLoginStyleEntityDaoConfig = daoConfigMap.get(UserLoginStyleEntityDao.class).clone();
        userLoginStyleEntityDaoConfig.initIdentityScope(type);

        writeOffEntityDaoConfig = daoConfigMap.get(WriteOffEntityDao.class).clone();
        writeOffEntityDaoConfig.initIdentityScope(type);

        // The configs are prepared first because each DAO constructor takes its config, including
        // the scope just set. Passing this links each DAO to the session.
        barCodeDmCodeInfoDao = new BarCodeDmCodeInfoDao(barCodeDmCodeInfoDaoConfig, this);
        barCodeInfoDao = new BarCodeInfoDao(barCodeInfoDaoConfig, this);
        commonUserEntityDao = new CommonUserEntityDao(commonUserEntityDaoConfig, this);
        containersDao = new ContainersDao(containersDaoConfig, this);
        deliveryRecordEntityDao = new DeliveryRecordEntityDao(deliveryRecordEntityDaoConfig, this);
        dmCodeVersionEntityDao = new DmCodeVersionEntityDao(dmCodeVersionEntityDaoConfig, this);
        monitorImgEntityDao = new MonitorImgEntityDao(monitorImgEntityDaoConfig, this);
        pocEntityDao = new PocEntityDao(pocEntityDaoConfig, this);
        rubbishPostEntityDao = new RubbishPostEntityDao(rubbishPostEntityDaoConfig, this);
        thrTransactionArchiveEntityDao = new ThrTransactionArchiveEntityDao(thrTransactionArchiveEntityDaoConfig, this);
        uploadRunningLogEntityDao = new UploadRunningLogEntityDao(uploadRunningLogEntityDaoConfig, this);
        usedVoucherIdDao = new UsedVoucherIdDao(usedVoucherIdDaoConfig, this);
        userLoginStyleEntityDao = new UserLoginStyleEntityDao(userLoginStyleEntityDaoConfig, this);
        writeOffEntityDao = new WriteOffEntityDao(writeOffEntityDaoConfig, this);

        // Registration keys each DAO by its entity class, so inherited generic calls such as
        // insert(entity) or load(entityClass, key) find the right DAO from the class. An entity
        // type not registered here has no DAO in this session.
        registerDao(BarCodeDmCodeInfo.class, barCodeDmCodeInfoDao);
        registerDao(BarCodeInfo.class, barCodeInfoDao);
        registerDao(CommonUserEntity.class, commonUserEntityDao);
        registerDao(Containers.class, containersDao);
        registerDao(DeliveryRecordEntity.class, deliveryRecordEntityDao);
        registerDao(DmCodeVersionEntity.class, dmCodeVersionEntityDao);
        registerDao(MonitorImgEntity.class, monitorImgEntityDao);
        registerDao(PocEntity.class, pocEntityDao);
        registerDao(RubbishPostEntity.class, rubbishPostEntityDao);
        registerDao(ThrTransactionArchiveEntity.class, thrTransactionArchiveEntityDao);
        registerDao(UploadRunningLogEntity.class, uploadRunningLogEntityDao);
        registerDao(UsedVoucherId.class, usedVoucherIdDao);
        registerDao(UserLoginStyleEntity.class, userLoginStyleEntityDao);
        registerDao(WriteOffEntity.class, writeOffEntityDao);
    }
    
    /**
     * Empties the identity scope of every DAO in this session, so later loads read rows from the
     * database again instead of returning cached objects. Entities that callers already hold are
     * left as they are. With IdentityScopeType.None there is no scope to empty.
     */
    public void clear() {
        barCodeDmCodeInfoDaoConfig.clearIdentityScope();
        barCodeInfoDaoConfig.clearIdentityScope();
        commonUserEntityDaoConfig.clearIdentityScope();
        containersDaoConfig.clearIdentityScope();
        deliveryRecordEntityDaoConfig.clearIdentityScope();
        dmCodeVersionEntityDaoConfig.clearIdentityScope();
        monitorImgEntityDaoConfig.clearIdentityScope();
        pocEntityDaoConfig.clearIdentityScope();
        rubbishPostEntityDaoConfig.clearIdentityScope();
        thrTransactionArchiveEntityDaoConfig.clearIdentityScope();
        uploadRunningLogEntityDaoConfig.clearIdentityScope();
        usedVoucherIdDaoConfig.clearIdentityScope();
        userLoginStyleEntityDaoConfig.clearIdentityScope();
        writeOffEntityDaoConfig.clearIdentityScope();
    }

    /**
     * Returns the DAO created in the constructor; every call gives the same instance, bound to
     * this session's database and identity scope.
     */
    public BarCodeDmCodeInfoDao getBarCodeDmCodeInfoDao() {
        return barCodeDmCodeInfoDao;
    }

    public BarCodeInfoDao getBarCodeInfoDao() {
        return barCodeInfoDao;
    }

    public CommonUserEntityDao getCommonUserEntityDao() {
        return commonUserEntityDao;
    }

    public ContainersDao getContainersDao() {
        return containersDao;
    }

    public DeliveryRecordEntityDao getDeliveryRecordEntityDao() {
        return deliveryRecordEntityDao;
    }

    public DmCodeVersionEntityDao getDmCodeVersionEntityDao() {
        return dmCodeVersionEntityDao;
    }

    public MonitorImgEntityDao getMonitorImgEntityDao() {
        return monitorImgEntityDao;
    }

    public PocEntityDao getPocEntityDao() {
        return pocEntityDao;
    }

    public RubbishPostEntityDao getRubbishPostEntityDao() {
        return rubbishPostEntityDao;
    }

    public ThrTransactionArchiveEntityDao getThrTransactionArchiveEntityDao() {
        return thrTransactionArchiveEntityDao;
    }

    public UploadRunningLogEntityDao getUploadRunningLogEntityDao() {
        return uploadRunningLogEntityDao;
    }

    public UsedVoucherIdDao getUsedVoucherIdDao() {
        return usedVoucherIdDao;
    }

    public UserLoginStyleEntityDao getUserLoginStyleEntityDao() {
        return userLoginStyleEntityDao;
    }

    /**
     * Every entity type follows the same pattern as this getter, so adding a new one means adding
     * its config, DAO, registration, clear() call and getter together.
     */
    public WriteOffEntityDao getWriteOffEntityDao() {
        return writeOffEntityDao;
    }

}
