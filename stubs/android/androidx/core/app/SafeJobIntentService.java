// Stand-in for androidx.core.app.SafeJobIntentService, a JobIntentService subclass that no served library holds.
// Written from its one caller (services/PopupPromotingPrecallService): it only needs the base class, its static
// enqueueWork(Context, Class, int, Intent) and the onHandleWork(Intent) to implement, all inherited from JobIntentService.
package androidx.core.app;

public abstract class SafeJobIntentService extends JobIntentService {
}
