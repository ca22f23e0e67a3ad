/*
 * Running it only ends the Statistics session, through the application context rather than the
 * activity.
 */
package mobilepayment;

/**
 * Ends the statistics session of a finished payment screen, which uploads it.
 */
class ServiceTeardown implements Runnable
{
    final MpActivity activity;

    ServiceTeardown(MpActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        Statistics.endSession(activity.getApplicationContext());
    }
}
