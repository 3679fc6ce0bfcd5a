/*
 * Checks the two collecting jobs against real request log files and the program's database by
 * asserting which lines become AuditLog rows. Audit configs are merged once before the tests. Each
 * test writes files named with a day and this node, runs a job, then reads that node's rows for
 * the day as text. The past-day test runs the same day twice to show no duplicates. The today test
 * reuses one job instance, appends between runs and sets the job's static state to stage a day
 * change.
 */
package com.x.auditlog.assemble.control.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.x.auditlog.core.entity.AuditLog;
import com.x.base.core.container.EntityManagerContainer;
import com.x.base.core.container.factory.EntityManagerContainerFactory;
import com.x.base.core.project.config.Config;
import com.x.base.core.project.tools.DateTools;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs in target/test-base (see the pom): the jobs read logs/ there and store into its database.
 */
class CollectAuditLogJobsTest {

    /**
     * Merge keyed on id, so repeating the setup updates the three config rows instead of failing
     * on a duplicate key. The six placeholders follow the column order.
     */
    private static final String MERGE_CONFIG = "merge into AuditConfig (id, status, httpType, matchUrl, module, operation)"
            + " key (id) values (?, ?, ?, ?, ?, ?)";

    @BeforeAll
    static void configs() throws Exception {
        // The jobs and write need the logs directory to exist.
        Files.createDirectories(Path.of("logs"));
        // An enabled rule with a lowercase method and a ** pattern, an enabled POST rule on an
        // exact path, and a disabled DELETE rule. The expected rows of both tests rest on exactly
        // these three.
        execute(MERGE_CONFIG, "doc", true, "get", "/x_cms/jaxrs/document/**", "内容", "查看文档");
        execute(MERGE_CONFIG, "login", true, "POST", "/x_auth/jaxrs/authentication", "认证", "登录");
        execute(MERGE_CONFIG, "delete", false, "DELETE", "/x_cms/jaxrs/document/*", "内容", "删除文档");
    }

    @Test
    void pastDayKeepsMatchedLinesOnceEach() throws Exception {
        // Only the last two lines are expected. OPTIONS has no rule, the DELETE rule is disabled,
        // /other misses the pattern and the 404 line is not stored either, while lowercase "get"
        // still matches GET.
        write("application.request.20240102", false,
                line("2024-01-02 10:00:00.001", "OPTIONS /x_cms/jaxrs/document/a", "200", "zhangsan", ""),
                line("2024-01-02 10:00:00.002", "GET /x_cms/jaxrs/other", "200", "zhangsan", ""),
                line("2024-01-02 10:00:00.003", "DELETE /x_cms/jaxrs/document/a", "200", "zhangsan", ""),
                line("2024-01-02 10:00:00.004", "GET /x_cms/jaxrs/document/a", "404", "zhangsan", ""),
                line("2024-01-02 10:15:30.123", "GET /x_cms/jaxrs/document/a/b?x=1", "200", "zhangsan", ""),
                line("2024-01-02 10:15:31.000", "POST /x_auth/jaxrs/authentication", "401", "anonymous",
                        "{\"credential\":\"lisi\",\"password\":\"x\"}"));
        // The query string stays in the URL, a whole second prints as .0 and 200 and 401 get
        // different status texts. The login row's person is the credential from the body, not the
        // logged anonymous.
        List<String> expected = List.of(
                "[2024-01-02 10:15:30.123, /x_cms/jaxrs/document/a/b?x=1, 内容, 查看文档, 成功, zhangsan]",
                "[2024-01-02 10:15:31.0, /x_auth/jaxrs/authentication, 认证, 登录, 失败, lisi]");
        // Local midnight of that day; rows() selects from it up to the next midnight.
        Date day = DateTools.parse("20240102", "yyyyMMdd");

        new CollectAuditLogJob().dearAuditLog("20240102");
        assertEquals(expected, waitForRows(day, 2));

        // A second run over the same file must leave the same two rows, not four.
        new CollectAuditLogJob().dearAuditLog("20240102");
        assertEquals(expected, waitForRows(day, 2));
    }

    @Test
    void todayReadsOnlyWhatWasAppended() throws Exception {
        // Today's date names the files and prefixes each line, so the rows fall into today's
        // range.
        Date today = new Date();
        String date = DateTools.format(today, "yyyyMMdd");
        String day = DateTools.format(today, "yyyy-MM-dd");
        write("application.request." + date, false,
                line(day + " 00:00:01.000", "GET /x_cms/jaxrs/document/a", "200", "zhangsan", ""),
                line(day + " 00:00:02.000", "GET /x_cms/jaxrs/other", "200", "zhangsan", ""));
        // The center file is read by the same run, giving the second of the two rows checked next.
        write("center.request." + date, false,
                line(day + " 00:00:03.000", "POST /x_auth/jaxrs/authentication", "200", "zhangsan", ""));
        // One instance, although setState shows the state between runs is static anyway.
        CollectTodayAuditLogJob job = new CollectTodayAuditLogJob();

        job.dearAuditLog();
        assertEquals(2, waitForRows(today, 2).size());

        // Appending keeps the bytes already read. Exactly three rows then shows the earlier lines
        // were not stored again.
        write("application.request." + date, true,
                line(day + " 00:00:04.123", "GET /x_cms/jaxrs/document/b", "200", "wangwu", ""));
        job.dearAuditLog();
        List<String> rows = waitForRows(today, 3);
        assertEquals(3, rows.size());
        assertEquals("[" + day + " 00:00:04.123, /x_cms/jaxrs/document/b, 内容, 查看文档, 成功, wangwu]", rows.get(2));

        // a line logged to yesterday's file after yesterday's last run is read on the day change
        Date yesterday = DateUtils.addDays(today, -1);
        String before = DateTools.format(yesterday, "yyyyMMdd");
        day = DateTools.format(yesterday, "yyyy-MM-dd");
        write("application.request." + before, false,
                line(day + " 23:59:58.000", "GET /x_cms/jaxrs/document/c", "200", "zhaoliu", ""));
        // The past-day job stores yesterday's first line, as the nightly run would.
        new CollectAuditLogJob().dearAuditLog(before);
        assertEquals(1, waitForRows(yesterday, 1).size());
        // Stages the today job as if its last run was on yesterday's date and had read yesterday's
        // application file to its end, so only the line appended next is new.
        setState("date", before);
        setState("appFileReadSize", Files.size(Path.of("logs", "application.request." + before + "." + Config.node() + ".log")));
        write("application.request." + before, true,
                line(day + " 23:59:59.000", "GET /x_cms/jaxrs/document/d", "200", "zhaoliu", ""));
        // This run sees the date change. The second row of yesterday shows it read yesterday's
        // file on from the stored size.
        job.dearAuditLog();
        rows = waitForRows(yesterday, 2);
        assertEquals(2, rows.size());
        assertEquals("[" + day + " 23:59:59.0, /x_cms/jaxrs/document/d, 内容, 查看文档, 成功, zhaoliu]", rows.get(1));
    }

    /** Sets the state that CollectTodayAuditLogJob's runs keep between them. */
    private static void setState(String name, Object value) throws Exception {
        // The fields are static, so they are set with a null target and hold for every instance.
        Field field = CollectTodayAuditLogJob.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static String line(String time, String request, String status, String person, String sendData) {
        // The line layout the jobs parse: client IP, two dashes, the bracketed time with zone, the
        // quoted request line, the status, two fixed numbers, the quoted person, then the raw
        // body, which may be empty.
        return "127.0.0.1 - - [" + time + " +0800] \"" + request + " HTTP/1.1\" " + status + " 512 35 \"" + person
                + "\" " + sendData;
    }

    private static void write(String name, boolean append, String... lines) throws Exception {
        // Names the file logs/<name>.<node>.log to match this node. CREATE makes a missing file,
        // and the second option appends or truncates. Each line ends with a line separator.
        Files.write(Path.of("logs", name + "." + Config.node() + ".log"), Arrays.asList(lines), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
    }

    private static void execute(String sql, Object... parameters) throws Exception {
        try (EntityManagerContainer emc = EntityManagerContainerFactory.instance().create()) {
            // Parameters are positional and 1-based. If executeUpdate throws, closing the
            // container rolls back the open transaction.
            Query query = emc.get(AuditLog.class).createNativeQuery(sql);
            for (int i = 0; i < parameters.length; i++) {
                query.setParameter(i + 1, parameters[i]);
            }
            emc.beginTransaction(AuditLog.class);
            query.executeUpdate();
            emc.commit();
        }
    }

    /** This node's rows of the day of date, once count are there or after 20 s, as text. */
    private static List<String> waitForRows(Date date, int count) throws Exception {
        // Polls every 100 ms. The list returned may hold fewer or more than count rows, so callers
        // assert on its exact contents.
        long end = System.currentTimeMillis() + 20000;
        while (rows(date).size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        // the jobs save on a background pool: let a line that should not be stored have its chance
        Thread.sleep(500);
        return rows(date);
    }

    private static List<String> rows(Date date) throws Exception {
        try (EntityManagerContainer emc = EntityManagerContainerFactory.instance().create()) {
            EntityManager em = emc.get(AuditLog.class);
            // This node's rows from the start of date's day to the start of the next, in time
            // order. E.g. 2024-01-02 14:00 gives 2024-01-02 00:00 up to 2024-01-03 00:00.
            List<?> rows = em.createQuery("select o.requestTime, o.httpUrl, o.module, o.operation, o.status, o.person"
                    + " from AuditLog o where o.node = :node and o.requestTime >= :from and o.requestTime < :to"
                    + " order by o.requestTime")
                    .setParameter("node", Config.node())
                    .setParameter("from", DateTools.floorDate(date, 0))
                    .setParameter("to", DateTools.floorDate(date, 1))
                    .getResultList();
            // Each row is an Object[] in select order, printed like [2024-01-02 10:15:30.123,
            // /x_cms/jaxrs/document/a/b?x=1, …].
            return rows.stream().map(row -> Arrays.toString((Object[]) row)).collect(Collectors.toList());
        }
    }
}
