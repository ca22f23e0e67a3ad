/*
 * Runs processRow once for each row of the GroupRecord content URI off the UI thread, reporting
 * progress through ProgressTask. onPreExecute must run first: it opens the cursor that
 * doInBackground iterates, with maximum progress set to the row count, and closes at the end.
 */
package app.support;

import android.content.Context;
import android.database.Cursor;

public abstract class CursorTask extends ProgressTask<Void> {
    
    private final Context context;
    
    private Cursor cursor;
    
    @Override
    protected Void doInBackground(Void... params) {
        
        setMaxProgress(cursor.getCount());
        
        int i = 0;
        while (cursor.moveToNext()) {
            processRow(cursor);
            // Progress values run from 0 to one less than the row count.
            publishProgress(i++);
        }
        
        cursor.close();
        
        return null;
    }
    
    public abstract void processRow(Cursor cursor);
    
    public CursorTask(final Context progressContext) {
        super(progressContext);
        context = progressContext;
    }
    
    @Override
    public void onPreExecute() {
        cursor = context.getContentResolver().query(GroupRecord.CONTENT_URI, null, null, null, null);
        super.onPreExecute();
    }
}
