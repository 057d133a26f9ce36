/*
 * Builds DefaultKeysBackupService objects from twenty-three javax.inject providers. These supply a
 * user id string, credentials, the crypto store, the olm device, an object signer, a megolm
 * session importer, fourteen backup task objects, a task executor, coroutine dispatchers and a
 * coroutine scope. create wraps the providers in a factory, and the constructor only stores them.
 * Each get call asks every provider for one value and passes the values to newInstance, which
 * calls the service's constructor. newInstance can also be used on its own with values already in
 * hand. The factory holds nothing beyond its final provider fields.
 */
package org.gallarel.android.sdk.internal.crypto.keysbackup;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineScope;

import org.gallarel.android.sdk.api.MatrixCoroutineDispatchers;
import org.gallarel.android.sdk.api.auth.data.Credentials;
import org.gallarel.android.sdk.internal.crypto.MXOlmDevice;
import org.gallarel.android.sdk.internal.crypto.ObjectSigner;
import org.gallarel.android.sdk.internal.crypto.actions.MegolmSessionDataImporter;
import org.gallarel.android.sdk.internal.crypto.keysbackup.tasks.CreateKeysBackupVersionTask;
import org.gallarel.android.sdk.internal.crypto.keysbackup.tasks.DeleteBackupTask;
import org.gallarel.android.sdk.internal.crypto.keysbackup.tasks.DeleteRoomSessionDataTask;
import org.gallarel.android.sdk.internal.crypto.keysbackup.tasks.DeleteRoomSessionsDataTask;
import org.gallarel.android.sdk.internal.crypto.keysbackup.tasks.DeleteSessionsDataTask;
import org.gallarel.android.sdk.internal.crypto.keysbackup.tasks.GetKeysBackupLastVersionTask;
import org.gallarel.android.sdk.internal.crypto.keysbackup.tasks.GetKeysBackupVersionTask;
import org.gallarel.android.sdk.internal.crypto.keysbackup.tasks.GetRoomSessionDataTask;
import org.gallarel.android.sdk.internal.crypto.keysbackup.tasks.GetRoomSessionsDataTask;
import org.gallarel.android.sdk.internal.crypto.keysbackup.tasks.GetSessionsDataTask;
import org.gallarel.android.sdk.internal.crypto.keysbackup.tasks.StoreRoomSessionDataTask;
import org.gallarel.android.sdk.internal.crypto.keysbackup.tasks.StoreRoomSessionsDataTask;
import org.gallarel.android.sdk.internal.crypto.keysbackup.tasks.StoreSessionsDataTask;
import org.gallarel.android.sdk.internal.crypto.keysbackup.tasks.UpdateKeysBackupVersionTask;
import org.gallarel.android.sdk.internal.crypto.store.IMXCryptoStore;
import org.gallarel.android.sdk.internal.task.TaskExecutor;

/**
 * As a dagger Factory, this class is itself a javax.inject Provider of DefaultKeysBackupService.
 * It adds no caching of its own, since get always reaches a new expression, so each get yields a
 * fresh service.
 */
public final class DefaultKeysBackupService_Factory implements Factory<DefaultKeysBackupService> {
    /**
     * This is the only String dependency, so no other parameter can take its place without a type
     * error. The id it yields is passed to the service separately from the Credentials value
     * below.
     */
    private final Provider<String> userIdProvider;

    private final Provider<Credentials> credentialsProvider;

    private final Provider<IMXCryptoStore> cryptoStoreProvider;

    private final Provider<MXOlmDevice> olmDeviceProvider;

    private final Provider<ObjectSigner> objectSignerProvider;

    private final Provider<MegolmSessionDataImporter> megolmSessionDataImporterProvider;

    /**
     * The fourteen task providers from here on each have a distinct generic type. Java generics
     * are invariant, so the compiler rejects passing one provider in another's slot of the
     * constructor or create. Their order must still agree across the fields, the constructor,
     * create, get and newInstance.
     */
    private final Provider<CreateKeysBackupVersionTask> createKeysBackupVersionTaskProvider;

    private final Provider<DeleteBackupTask> deleteBackupTaskProvider;

    private final Provider<DeleteRoomSessionDataTask> deleteRoomSessionDataTaskProvider;

    private final Provider<DeleteRoomSessionsDataTask> deleteRoomSessionsDataTaskProvider;

    /**
     * The field name suggests a single session's data, but it holds a DeleteSessionsDataTask
     * provider. The type, not the name, decides where its value goes, so keep it in the eleventh
     * slot of every parameter list.
     */
    private final Provider<DeleteSessionsDataTask> deleteSessionDataTaskProvider;

    private final Provider<GetKeysBackupLastVersionTask> getKeysBackupLastVersionTaskProvider;

    private final Provider<GetKeysBackupVersionTask> getKeysBackupVersionTaskProvider;

    private final Provider<GetRoomSessionDataTask> getRoomSessionDataTaskProvider;

    private final Provider<GetRoomSessionsDataTask> getRoomSessionsDataTaskProvider;

    private final Provider<GetSessionsDataTask> getSessionsDataTaskProvider;

    private final Provider<StoreRoomSessionDataTask> storeRoomSessionDataTaskProvider;

    /**
     * This field is named storeSessionsDataTaskProvider but is typed for
     * StoreRoomSessionsDataTask, in the eighteenth slot. The next field,
     * storeSessionDataTaskProvider, holds StoreSessionsDataTask in the nineteenth slot. When
     * editing these two, go by the generic type, not the name.
     */
    private final Provider<StoreRoomSessionsDataTask> storeSessionsDataTaskProvider;

    private final Provider<StoreSessionsDataTask> storeSessionDataTaskProvider;

    private final Provider<UpdateKeysBackupVersionTask> updateKeysBackupVersionTaskProvider;

    /**
     * The last three providers supply the task executor, the dispatcher set and the coroutine
     * scope. This factory only forwards them to the service and never uses them itself.
     */
    private final Provider<TaskExecutor> taskExecutorProvider;

    private final Provider<MatrixCoroutineDispatchers> coroutineDispatchersProvider;

    private final Provider<CoroutineScope> cryptoCoroutineScopeProvider;

    /**
     * Stores all twenty-three providers without calling any of them, so building the factory
     * creates no dependency and cannot fail on one. A null provider is kept as is and only causes
     * a NullPointerException when get dereferences it.
     */
    public DefaultKeysBackupService_Factory(Provider<String> userIdProvider,
                                            Provider<Credentials> credentialsProvider,
                                            Provider<IMXCryptoStore> cryptoStoreProvider,
                                            Provider<MXOlmDevice> olmDeviceProvider,
                                            Provider<ObjectSigner> objectSignerProvider,
                                            Provider<MegolmSessionDataImporter> megolmSessionDataImporterProvider,
                                            Provider<CreateKeysBackupVersionTask> createKeysBackupVersionTaskProvider,
                                            Provider<DeleteBackupTask> deleteBackupTaskProvider,
                                            Provider<DeleteRoomSessionDataTask> deleteRoomSessionDataTaskProvider,
                                            Provider<DeleteRoomSessionsDataTask> deleteRoomSessionsDataTaskProvider,
                                            Provider<DeleteSessionsDataTask> deleteSessionDataTaskProvider,
                                            Provider<GetKeysBackupLastVersionTask> getKeysBackupLastVersionTaskProvider,
                                            Provider<GetKeysBackupVersionTask> getKeysBackupVersionTaskProvider,
                                            Provider<GetRoomSessionDataTask> getRoomSessionDataTaskProvider,
                                            Provider<GetRoomSessionsDataTask> getRoomSessionsDataTaskProvider,
                                            Provider<GetSessionsDataTask> getSessionsDataTaskProvider,
                                            Provider<StoreRoomSessionDataTask> storeRoomSessionDataTaskProvider,
                                            Provider<StoreRoomSessionsDataTask> storeSessionsDataTaskProvider,
                                            Provider<StoreSessionsDataTask> storeSessionDataTaskProvider,
                                            Provider<UpdateKeysBackupVersionTask> updateKeysBackupVersionTaskProvider,
                                            Provider<TaskExecutor> taskExecutorProvider,
                                            Provider<MatrixCoroutineDispatchers> coroutineDispatchersProvider,
                                            Provider<CoroutineScope> cryptoCoroutineScopeProvider) {
        this.userIdProvider = userIdProvider;
        this.credentialsProvider = credentialsProvider;
        this.cryptoStoreProvider = cryptoStoreProvider;
        this.olmDeviceProvider = olmDeviceProvider;
        this.objectSignerProvider = objectSignerProvider;
        this.megolmSessionDataImporterProvider = megolmSessionDataImporterProvider;
        this.createKeysBackupVersionTaskProvider = createKeysBackupVersionTaskProvider;
        this.deleteBackupTaskProvider = deleteBackupTaskProvider;
        this.deleteRoomSessionDataTaskProvider = deleteRoomSessionDataTaskProvider;
        this.deleteRoomSessionsDataTaskProvider = deleteRoomSessionsDataTaskProvider;
        this.deleteSessionDataTaskProvider = deleteSessionDataTaskProvider;
        this.getKeysBackupLastVersionTaskProvider = getKeysBackupLastVersionTaskProvider;
        this.getKeysBackupVersionTaskProvider = getKeysBackupVersionTaskProvider;
        this.getRoomSessionDataTaskProvider = getRoomSessionDataTaskProvider;
        this.getRoomSessionsDataTaskProvider = getRoomSessionsDataTaskProvider;
        this.getSessionsDataTaskProvider = getSessionsDataTaskProvider;
        this.storeRoomSessionDataTaskProvider = storeRoomSessionDataTaskProvider;
        // Each assignment copies a parameter into the field of the same name. For these two the
        // names do not match the generic types, but the parameter and field types agree, so the
        // values land where their types say.
        this.storeSessionsDataTaskProvider = storeSessionsDataTaskProvider;
        this.storeSessionDataTaskProvider = storeSessionDataTaskProvider;
        this.updateKeysBackupVersionTaskProvider = updateKeysBackupVersionTaskProvider;
        this.taskExecutorProvider = taskExecutorProvider;
        this.coroutineDispatchersProvider = coroutineDispatchersProvider;
        this.cryptoCoroutineScopeProvider = cryptoCoroutineScopeProvider;
    }

    @Override
    public DefaultKeysBackupService get() {
        // Java evaluates these arguments left to right, so the providers are asked in declaration
        // order, from userIdProvider to cryptoCoroutineScopeProvider. If one throws, the remaining
        // providers are never called and no service is built. Whether two get calls share
        // dependencies depends on what each provider returns, but the service object is new every
        // time.
        return newInstance(userIdProvider.get(), credentialsProvider.get(), cryptoStoreProvider.get(), olmDeviceProvider.get(), objectSignerProvider.get(), megolmSessionDataImporterProvider.get(), createKeysBackupVersionTaskProvider.get(), deleteBackupTaskProvider.get(), deleteRoomSessionDataTaskProvider.get(), deleteRoomSessionsDataTaskProvider.get(), deleteSessionDataTaskProvider.get(), getKeysBackupLastVersionTaskProvider.get(), getKeysBackupVersionTaskProvider.get(), getRoomSessionDataTaskProvider.get(), getRoomSessionsDataTaskProvider.get(), getSessionsDataTaskProvider.get(), storeRoomSessionDataTaskProvider.get(), storeSessionsDataTaskProvider.get(), storeSessionDataTaskProvider.get(), updateKeysBackupVersionTaskProvider.get(), taskExecutorProvider.get(), coroutineDispatchersProvider.get(), cryptoCoroutineScopeProvider.get());
    }

    /**
     * Static route to the constructor, with the same twenty-three parameters in the same order.
     * The parameters whose names do not match their types keep their positions here too, so check
     * any call site against the types rather than the names.
     */
    public static DefaultKeysBackupService_Factory create(Provider<String> userIdProvider,
                                                          Provider<Credentials> credentialsProvider,
                                                          Provider<IMXCryptoStore> cryptoStoreProvider,
                                                          Provider<MXOlmDevice> olmDeviceProvider,
                                                          Provider<ObjectSigner> objectSignerProvider,
                                                          Provider<MegolmSessionDataImporter> megolmSessionDataImporterProvider,
                                                          Provider<CreateKeysBackupVersionTask> createKeysBackupVersionTaskProvider,
                                                          Provider<DeleteBackupTask> deleteBackupTaskProvider,
                                                          Provider<DeleteRoomSessionDataTask> deleteRoomSessionDataTaskProvider,
                                                          Provider<DeleteRoomSessionsDataTask> deleteRoomSessionsDataTaskProvider,
                                                          Provider<DeleteSessionsDataTask> deleteSessionDataTaskProvider,
                                                          Provider<GetKeysBackupLastVersionTask> getKeysBackupLastVersionTaskProvider,
                                                          Provider<GetKeysBackupVersionTask> getKeysBackupVersionTaskProvider,
                                                          Provider<GetRoomSessionDataTask> getRoomSessionDataTaskProvider,
                                                          Provider<GetRoomSessionsDataTask> getRoomSessionsDataTaskProvider,
                                                          Provider<GetSessionsDataTask> getSessionsDataTaskProvider,
                                                          Provider<StoreRoomSessionDataTask> storeRoomSessionDataTaskProvider,
                                                          Provider<StoreRoomSessionsDataTask> storeSessionsDataTaskProvider,
                                                          Provider<StoreSessionsDataTask> storeSessionDataTaskProvider,
                                                          Provider<UpdateKeysBackupVersionTask> updateKeysBackupVersionTaskProvider,
                                                          Provider<TaskExecutor> taskExecutorProvider,
                                                          Provider<MatrixCoroutineDispatchers> coroutineDispatchersProvider,
                                                          Provider<CoroutineScope> cryptoCoroutineScopeProvider) {
        return new DefaultKeysBackupService_Factory(userIdProvider, credentialsProvider, cryptoStoreProvider, olmDeviceProvider, objectSignerProvider, megolmSessionDataImporterProvider, createKeysBackupVersionTaskProvider, deleteBackupTaskProvider, deleteRoomSessionDataTaskProvider, deleteRoomSessionsDataTaskProvider, deleteSessionDataTaskProvider, getKeysBackupLastVersionTaskProvider, getKeysBackupVersionTaskProvider, getRoomSessionDataTaskProvider, getRoomSessionsDataTaskProvider, getSessionsDataTaskProvider, storeRoomSessionDataTaskProvider, storeSessionsDataTaskProvider, storeSessionDataTaskProvider, updateKeysBackupVersionTaskProvider, taskExecutorProvider, coroutineDispatchersProvider, cryptoCoroutineScopeProvider);
    }

    /**
     * Constructs the service straight from values, for callers that already hold them. get funnels
     * through here, so changing the service's constructor means editing this method along with the
     * fields, the constructor, create and get. Values are forwarded untouched and in order, with
     * no null check in this code.
     */
    public static DefaultKeysBackupService newInstance(String userId, Credentials credentials,
                                                       IMXCryptoStore cryptoStore, MXOlmDevice olmDevice,
                                                       ObjectSigner objectSigner,
                                                       MegolmSessionDataImporter megolmSessionDataImporter,
                                                       CreateKeysBackupVersionTask createKeysBackupVersionTask,
                                                       DeleteBackupTask deleteBackupTask,
                                                       DeleteRoomSessionDataTask deleteRoomSessionDataTask,
                                                       DeleteRoomSessionsDataTask deleteRoomSessionsDataTask,
                                                       DeleteSessionsDataTask deleteSessionDataTask,
                                                       GetKeysBackupLastVersionTask getKeysBackupLastVersionTask,
                                                       GetKeysBackupVersionTask getKeysBackupVersionTask,
                                                       GetRoomSessionDataTask getRoomSessionDataTask,
                                                       GetRoomSessionsDataTask getRoomSessionsDataTask,
                                                       GetSessionsDataTask getSessionsDataTask,
                                                       StoreRoomSessionDataTask storeRoomSessionDataTask,
                                                       StoreRoomSessionsDataTask storeSessionsDataTask,
                                                       StoreSessionsDataTask storeSessionDataTask,
                                                       UpdateKeysBackupVersionTask updateKeysBackupVersionTask,
                                                       TaskExecutor taskExecutor,
                                                       MatrixCoroutineDispatchers coroutineDispatchers,
                                                       CoroutineScope cryptoCoroutineScope) {
        return new DefaultKeysBackupService(userId, credentials, cryptoStore, olmDevice, objectSigner, megolmSessionDataImporter, createKeysBackupVersionTask, deleteBackupTask, deleteRoomSessionDataTask, deleteRoomSessionsDataTask, deleteSessionDataTask, getKeysBackupLastVersionTask, getKeysBackupVersionTask, getRoomSessionDataTask, getRoomSessionsDataTask, getSessionsDataTask, storeRoomSessionDataTask, storeSessionsDataTask, storeSessionDataTask, updateKeysBackupVersionTask, taskExecutor, coroutineDispatchers, cryptoCoroutineScope);
    }
}
