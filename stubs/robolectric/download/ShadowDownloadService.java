/*
 * Stand-in for the platform's download service under Robolectric, for tests and tries. Robolectric's
 * own DownloadManager shadow gives cursors that take no content observers, no requery and no
 * reason; this one keeps its requests and answers queries with live cursors that do. Nothing is
 * fetched: update() plays the service's progress on a request, and the content's file is whatever
 * the caller put at the request's destination.
 */
package download;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.AbstractCursor;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

@Implements(DownloadManager.class)
public class ShadowDownloadService extends ShadowDownloadManager {
    /**
     * Only these four columns exist. The platform's cursor also has the id, URIs, title and more,
     * so looking those up fails here.
     */
    private static final String[] COLUMNS = {
        DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
        DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR
    };

    /** Reasons and open cursors by request; requests of earlier tests drop out with them. */
    private static final Map<DownloadManager.Request, Integer> reasons = new WeakHashMap<>();
    private static final Map<DownloadManager.Request, List<RequestCursor>> cursors = new WeakHashMap<>();

    /** New requests start pending. */
    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        ((ShadowRequest) Shadow.extract(request)).setStatus(DownloadManager.STATUS_PENDING);
        return id;
    }

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        long[] ids = ((ShadowQuery) Shadow.extract(query)).getIds();
        // Only the first id is answered, and a query without ids finds nothing. The platform
        // returns one row per id given, or every download when there is no filter.
        long id = ids == null ? -1 : ids[0];
        return new RequestCursor(this, id, getRequest(id));
    }

    /**
     * Plays the download service: sets the request's state, tells the observers of its open
     * cursors and, once it succeeded or failed, broadcasts its completion as the platform does.
     */
    public static void update(long id, int status, int reason, long bytesSoFar, long totalSize) {
        Context app = RuntimeEnvironment.getApplication();
        ShadowDownloadService service = Shadow.extract(app.getSystemService(Context.DOWNLOAD_SERVICE));
        DownloadManager.Request request = service.getRequest(id);
        ShadowRequest state = Shadow.extract(request);
        state.setStatus(status);
        state.setBytesSoFar(bytesSoFar);
        state.setTotalSize(totalSize);
        reasons.put(request, reason);
        List<RequestCursor> open = cursors.get(request);
        if (open != null) {
            for (RequestCursor cursor : new ArrayList<>(open)) {
                cursor.changed();
            }
        }
        if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .setPackage(app.getPackageName())
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
    }

    /** A cursor on one request that reads its state as it is now. */
    private static final class RequestCursor extends AbstractCursor {
        private final ShadowDownloadService service;
        private final long id;
        private final DownloadManager.Request request;

        RequestCursor(ShadowDownloadService service, long id, DownloadManager.Request request) {
            this.service = service;
            this.id = id;
            this.request = request;
            if (request != null) {
                cursors.computeIfAbsent(request, r -> new ArrayList<>()).add(this);
            }
        }

        void changed() {
            onChange(false);
        }

        @Override
        public int getCount() {
            return request != null && service.getRequest(id) == request ? 1 : 0;
        }

        @Override
        public String[] getColumnNames() {
            return COLUMNS;
        }

        @Override
        public long getLong(int column) {
            ShadowRequest state = Shadow.extract(request);
            switch (column) {
                case 0:
                    return state.getStatus();
                case 1:
                    Integer reason = reasons.get(request);
                    return reason == null ? 0 : reason;
                case 2:
                    return state.getTotalSize();
                default:
                    return state.getBytesSoFar();
            }
        }

        @Override
        public int getInt(int column) {
            return (int) getLong(column);
        }

        @Override
        public short getShort(int column) {
            return (short) getLong(column);
        }

        @Override
        public float getFloat(int column) {
            return getLong(column);
        }

        @Override
        public double getDouble(int column) {
            return getLong(column);
        }

        @Override
        public String getString(int column) {
            return Long.toString(getLong(column));
        }

        @Override
        public boolean isNull(int column) {
            return false;
        }

        @Override
        public void close() {
            super.close();
            List<RequestCursor> open = cursors.get(request);
            if (open != null) {
                open.remove(this);
            }
        }
    }
}
