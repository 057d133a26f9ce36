/*
 * Builds DefaultCrossSigningService objects from eleven javax.inject providers. create wraps the
 * providers in a factory, and the constructor only stores them. Each get call asks every provider
 * for one value and passes the values to newInstance, which calls the service's constructor.
 * newInstance can also be called on its own with values already in hand, skipping the providers.
 * The factory holds nothing but its final provider fields, so once it exists its methods can be
 * called in any order.
 */
package org.gallarel.android.sdk.internal.crypto.crosssigning;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineScope;

import org.gallarel.android.sdk.api.MatrixCoroutineDispatchers;
import org.gallarel.android.sdk.internal.crypto.DeviceListManager;
import org.gallarel.android.sdk.internal.crypto.store.IMXCryptoStore;
import org.gallarel.android.sdk.internal.crypto.tasks.InitializeCrossSigningTask;
import org.gallarel.android.sdk.internal.crypto.tasks.UploadSignaturesTask;
import org.gallarel.android.sdk.internal.di.WorkManagerProvider;
import org.gallarel.android.sdk.internal.task.TaskExecutor;

/**
 * As a dagger Factory, this class is itself a javax.inject Provider of DefaultCrossSigningService,
 * so it can be passed anywhere a provider of the service is expected.
 */
public final class DefaultCrossSigningService_Factory implements Factory<DefaultCrossSigningService> {
    /**
     * userIdProvider and sessionIdProvider have the same type, Provider<String>, so only their
     * position in the constructor, create and newInstance tells them apart. Swapping the two
     * arguments still compiles and silently exchanges the user id and the session id.
     */
    private final Provider<String> userIdProvider;

    private final Provider<String> sessionIdProvider;

    private final Provider<IMXCryptoStore> cryptoStoreProvider;

    private final Provider<DeviceListManager> deviceListManagerProvider;

    private final Provider<InitializeCrossSigningTask> initializeCrossSigningTaskProvider;

    private final Provider<UploadSignaturesTask> uploadSignaturesTaskProvider;

    private final Provider<TaskExecutor> taskExecutorProvider;

    private final Provider<MatrixCoroutineDispatchers> coroutineDispatchersProvider;

    private final Provider<CoroutineScope> cryptoCoroutineScopeProvider;

    private final Provider<WorkManagerProvider> workManagerProvider;

    private final Provider<UpdateTrustWorkerDataRepository> updateTrustWorkerDataRepositoryProvider;

    /**
     * Keeps the providers without calling any of them, so building the factory creates no
     * dependency and cannot fail on one. A null provider is stored as is and only throws a
     * NullPointerException when get dereferences it.
     */
    public DefaultCrossSigningService_Factory(Provider<String> userIdProvider,
                              Provider<String> sessionIdProvider, Provider<IMXCryptoStore> cryptoStoreProvider,
                              Provider<DeviceListManager> deviceListManagerProvider,
                              Provider<InitializeCrossSigningTask> initializeCrossSigningTaskProvider,
                              Provider<UploadSignaturesTask> uploadSignaturesTaskProvider,
                              Provider<TaskExecutor> taskExecutorProvider,
                              Provider<MatrixCoroutineDispatchers> coroutineDispatchersProvider,
                              Provider<CoroutineScope> cryptoCoroutineScopeProvider,
                              Provider<WorkManagerProvider> workManagerProvider,
                              Provider<UpdateTrustWorkerDataRepository> updateTrustWorkerDataRepositoryProvider) {
        this.userIdProvider = userIdProvider;
        this.sessionIdProvider = sessionIdProvider;
        this.cryptoStoreProvider = cryptoStoreProvider;
        this.deviceListManagerProvider = deviceListManagerProvider;
        this.initializeCrossSigningTaskProvider = initializeCrossSigningTaskProvider;
        this.uploadSignaturesTaskProvider = uploadSignaturesTaskProvider;
        this.taskExecutorProvider = taskExecutorProvider;
        this.coroutineDispatchersProvider = coroutineDispatchersProvider;
        this.cryptoCoroutineScopeProvider = cryptoCoroutineScopeProvider;
        this.workManagerProvider = workManagerProvider;
        this.updateTrustWorkerDataRepositoryProvider = updateTrustWorkerDataRepositoryProvider;
    }

    @Override
    public DefaultCrossSigningService get() {
        // Java evaluates these arguments left to right, so the user id is requested first and the
        // update-trust repository last. If any provider throws, the later providers are never
        // asked and no service is built. Each call constructs a new service, so two get calls give
        // two distinct objects even when the providers return shared values.
        return newInstance(userIdProvider.get(), sessionIdProvider.get(), cryptoStoreProvider.get(), deviceListManagerProvider.get(), initializeCrossSigningTaskProvider.get(), uploadSignaturesTaskProvider.get(), taskExecutorProvider.get(), coroutineDispatchersProvider.get(), cryptoCoroutineScopeProvider.get(), workManagerProvider.get(), updateTrustWorkerDataRepositoryProvider.get());
    }

    /**
     * Does nothing beyond the constructor. The parameter order must match the constructor exactly,
     * including the two String providers, which the compiler cannot tell apart.
     */
    public static DefaultCrossSigningService_Factory create(Provider<String> userIdProvider,
                                                            Provider<String> sessionIdProvider,
                                                            Provider<IMXCryptoStore> cryptoStoreProvider,
                                                            Provider<DeviceListManager> deviceListManagerProvider,
                                                            Provider<InitializeCrossSigningTask> initializeCrossSigningTaskProvider,
                                                            Provider<UploadSignaturesTask> uploadSignaturesTaskProvider,
                                                            Provider<TaskExecutor> taskExecutorProvider,
                                                            Provider<MatrixCoroutineDispatchers> coroutineDispatchersProvider,
                                                            Provider<CoroutineScope> cryptoCoroutineScopeProvider,
                                                            Provider<WorkManagerProvider> workManagerProvider,
                                                            Provider<UpdateTrustWorkerDataRepository> updateTrustWorkerDataRepositoryProvider) {
        return new DefaultCrossSigningService_Factory(userIdProvider, sessionIdProvider, cryptoStoreProvider, deviceListManagerProvider, initializeCrossSigningTaskProvider, uploadSignaturesTaskProvider, taskExecutorProvider, coroutineDispatchersProvider, cryptoCoroutineScopeProvider, workManagerProvider, updateTrustWorkerDataRepositoryProvider);
    }

    /**
     * Builds the service from plain values, bypassing the providers, for callers that already hold
     * them. get goes through here, so construction is written in one place. The values reach the
     * service's constructor untouched and in the order they arrive, with no null check in this
     * code.
     */
    public static DefaultCrossSigningService newInstance(String userId, String sessionId,
                                                         IMXCryptoStore cryptoStore, DeviceListManager deviceListManager,
                                                         InitializeCrossSigningTask initializeCrossSigningTask,
                                                         UploadSignaturesTask uploadSignaturesTask, TaskExecutor taskExecutor,
                                                         MatrixCoroutineDispatchers coroutineDispatchers,
                                                         CoroutineScope cryptoCoroutineScope, WorkManagerProvider workManagerProvider,
                                                         UpdateTrustWorkerDataRepository updateTrustWorkerDataRepository) {
        return new DefaultCrossSigningService(userId, sessionId, cryptoStore, deviceListManager, initializeCrossSigningTask, uploadSignaturesTask, taskExecutor, coroutineDispatchers, cryptoCoroutineScope, workManagerProvider, updateTrustWorkerDataRepository);
    }
}
