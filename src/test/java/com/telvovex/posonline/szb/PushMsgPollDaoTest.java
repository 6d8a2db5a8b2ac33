/*
 * Checks under Robolectric how PushMsgPollDao stores, counts, pages and deletes alarms per user.
 * insert fills rows through insertTable, and ids renders one page as ids marked r when read. Each
 * step builds on the state the earlier ones left.
 */
package com.telvovex.posonline.szb;

import static com.telvovex.posonline.szb.AppTestSupport.alarm;
import static org.junit.Assert.assertEquals;

import com.telvovex.posonline.szb.application.MyApplication;
import com.telvovex.posonline.szb.dao.poll.getpush.PushMsgPollDao;
import com.telvovex.posonline.szb.entity.PushMsgPollEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushMsgPollDaoTest {
    private final PushMsgPollDao dao = new PushMsgPollDao(RuntimeEnvironment.getApplication());

    private void insert(String userId, int from, int to) {
        // The rows get no user argument, so the user they are stored under comes from
        // MyApplication.userId, which is set first.
        MyApplication.userId = userId;
        List<PushMsgPollEntity> list = new ArrayList<>();
        for (int id = from; id <= to; id++) {
            // Times rise by one minute per id, so a higher id is newer: id 5 gets 1700000000000 +
            // 300000 ms.
            list.add(alarm(id, "报警" + id, 1700000000000L + id * 60000L));
        }
        dao.insertTable(list);
    }

    private String ids(String userId, int pageSize, int pageIndex) {
        StringBuilder ids = new StringBuilder();
        for (PushMsgPollEntity entity : dao.getAllPushMsgByUserId(userId, pageSize, pageIndex)) {
            ids.append(entity.Id).append(entity.getIsRead() == 1 ? "r " : " ");
        }
        return ids.toString().trim();
    }

    @Test
    public void ordersUnreadThenNewestPagesStoresOnceAndTrims() {
        insert("u1", 1, 5);
        dao.updataIsreadForUserId("u1");
        // 4 and 5 are stored already and stay read; 6 and 7 are new and unread
        insert("u1", 4, 7);
        insert("u2", 1, 1);
        assertEquals(7, dao.getPushMsgNumForUserId("u1"));
        assertEquals(2, dao.getPushMsgNoReadNumForUserId("u1"));
        // Unread rows 7 and 6 come before read ones, each group newest first, and pageIndex counts
        // from 1.
        assertEquals("7 6 5r", ids("u1", 3, 1));
        assertEquals("4r 3r 2r", ids("u1", 3, 2));
        assertEquals("1r", ids("u1", 3, 3));
        assertEquals("1", ids("u2", 3, 1));

        // With these arguments, rows three to five of that order (5, 4 and 3) go, as the next
        // assertion shows.
        dao.deletePushMsgNumForUserId("u1", 2, 5);
        assertEquals("7 6 2r 1r", ids("u1", 50, 1));
        dao.deleteByUserId("u1");
        assertEquals(0, dao.getPushMsgNumForUserId("u1"));
        assertEquals(1, dao.getPushMsgNumForUserId("u2"));
    }
}
