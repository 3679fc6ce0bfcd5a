/*
 * Loads one finished day of request logs for this node into AuditLog rows. schedule picks
 * yesterday's date and calls dearAuditLog. Holding a static lock, dearAuditLog first deletes this
 * node's rows for that day, then passes that day's application and center request files to
 * dearServerLog. dearServerLog reads each file line by line and hands every non-empty line to
 * dearTask. dearTask parses the line on a shared three-thread pool and saves it only if an enabled
 * AuditConfig matches its method and path. Nothing waits for those tasks, so the lock is released
 * while rows may still be being written.
 */
package com.x.auditlog.assemble.control.schedule;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.x.auditlog.core.entity.AuditConfig;
import com.x.auditlog.core.entity.AuditConfig_;
import com.x.auditlog.core.entity.AuditLog;
import com.x.auditlog.core.entity.AuditLog_;
import com.x.base.core.container.EntityManagerContainer;
import com.x.base.core.container.factory.EntityManagerContainerFactory;
import com.x.base.core.project.config.Config;
import com.x.base.core.project.logger.Logger;
import com.x.base.core.project.logger.LoggerFactory;
import com.x.base.core.project.schedule.AbstractJob;
import com.x.base.core.project.tools.DateTools;
import com.x.base.core.project.tools.DefaultCharset;
import com.x.base.core.project.tools.ListTools;
import com.x.base.core.project.tools.StringTools;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.apache.commons.lang3.time.DateUtils;
import org.quartz.JobExecutionContext;

import thredds.inventory.filter.AntPathMatcher;

public class CollectAuditLogJob extends AbstractJob {

    private static Logger logger = LoggerFactory.getLogger(CollectAuditLogJob.class);

    /**
     * Static, so every instance shares it. Because dearAuditLog uses tryLock, a run that starts
     * while another holds the lock returns at once instead of waiting.
     */
    private static ReentrantLock lock = new ReentrantLock();

    /**
     * Whole-line format read by dearTask: group 1 is the client address, 3 is three tokens holding
     * the time, 4 is the quoted request line, 5 the status, 7 the spend time, 8 the quoted person,
     * and 9 everything after it as sent data. Groups 2 and 6 are matched but never read.
     */
    public static final Pattern pattern = Pattern.compile("^(\\S+) - (\\S+) (\\S+ \\S+ \\S+) \"([\\s\\S]+)\" (\\d*) (\\d*) (\\d*) \"(\\S*)\" *([\\s\\S]*)$");

    private static final String HTTP_TYPE_OPTIONS = "OPTIONS";

    /**
     * Only a status in this list leads to a saved row. Any other status, including an empty group
     * 5, drops the line.
     */
    private static List<String> httpStatusList = List.of("200", "301", "304", "401", "403", "500");

    /**
     * Statuses from httpStatusList that are recorded as failures; the rest of that list counts as
     * success. Only these statuses allow the credential lookup for an anonymous person.
     */
    private static List<String> httpErrorStatusList = List.of("401", "403", "500");

    private static final String LOGIN_USER_ATT = "credential";

    private static final String ANONYMOUS_USER = "anonymous";

    /**
     * Static pool of three daemon threads shared by every instance. Its queue has no bound, so
     * reading can run ahead of saving and lines wait as queued tasks.
     */
    private static ExecutorService executorService = new ScheduledThreadPoolExecutor(3,
            new BasicThreadFactory.Builder().namingPattern("collectAuditLogJob-pool-%d").daemon(true).build());

    private Gson gson = new Gson();

    private AntPathMatcher antPathMatcher = new AntPathMatcher();

    private static final int LIST_SUB_SIZE = 100;

    @Override
    public void schedule(JobExecutionContext jobExecutionContext) throws Exception {
        // Formats the day before the current clock date as yyyyMMdd, so each run handles the last
        // complete day.
        String date = DateTools.format(DateUtils.addDays(new Date(), -1), "yyyyMMdd");
        this.dearAuditLog(date);
    }

    /**
     * Returns only configs whose status is true. dearServerLog reloads them for each file, so a
     * change made between the two files can apply to the second.
     */
    public List<AuditConfig> getAuditConfig() throws Exception {
        try (EntityManagerContainer emc = EntityManagerContainerFactory.instance().create()) {
            EntityManager em = emc.get(AuditConfig.class);
            CriteriaBuilder cb = em.getCriteriaBuilder();
            CriteriaQuery<AuditConfig> cq = cb.createQuery(AuditConfig.class);
            Root<AuditConfig> root = cq.from(AuditConfig.class);
            Predicate p = cb.isTrue(root.get(AuditConfig_.status));
            return em.createQuery(cq.select(root).where(p)).getResultList();
        }
    }

    /**
     * Deletes this node's rows whose requestTime lies from DateTools.floorDate(date, 0) inclusive
     * up to DateTools.floorDate(date, 1) exclusive. Rows saved without a requestTime fail both
     * comparisons and are kept.
     */
    private void clearLog(String dateStr) throws Exception {

        try (EntityManagerContainer emc = EntityManagerContainerFactory.instance().create()) {
            EntityManager em = emc.get(AuditLog.class);
            CriteriaBuilder cb = em.getCriteriaBuilder();
            CriteriaQuery<String> cq = cb.createQuery(String.class);
            Root<AuditLog> root = cq.from(AuditLog.class);
            Predicate p = cb.equal(root.get(AuditLog_.node), Config.node());
            Date date = DateTools.parse(dateStr, "yyyyMMdd");
            p = cb.and(p, cb.greaterThanOrEqualTo(root.get(AuditLog_.requestTime), DateTools.floorDate(date, 0)));
            p = cb.and(p, cb.lessThan(root.get(AuditLog_.requestTime), DateTools.floorDate(date, 1)));

            cq.select(root.get(AuditLog_.id)).where(p);
            // Only ids are fetched. They are then deleted in the groups ListTools.batch returns,
            // each group in its own transaction, so if one commit fails the groups already
            // committed stay deleted.
            List<String> list = em.createQuery(cq).getResultList();
            for (List<String> subList : ListTools.batch(list, LIST_SUB_SIZE)) {
                emc.beginTransaction(AuditLog.class);
                emc.delete(AuditLog.class, subList);
                emc.commit();
            }
        }

    }

    public void dearAuditLog(String date) {
        // A run that finds the lock held skips the date entirely, without logging.
        if (lock.tryLock()) {
            logger.info("CollectAuditLog {} start===========", date);
            try {
                // Clearing first keeps a rerun for the same date from storing each line twice. If
                // clearing throws, neither file is read.
                clearLog(date);
                String node = Config.node();

                // Files are named by kind, date and node, e.g.
                // application.request.<yyyyMMdd>.<node>.log under the logs folder of
                // Config.base().
                String fileName = "application.request." + date + "." + node + ".log";
                this.dearServerLog(fileName);

                fileName = "center.request." + date + "." + node + ".log";
                this.dearServerLog(fileName);

            } catch (Exception ex) {
                logger.error(ex);
            } finally {
                logger.info("CollectAuditLog {} end===========", date);
                // Released here even though dearTask work started by this run may still be queued
                // on the pool.
                lock.unlock();
            }

        }
    }

    public void dearServerLog(String fileName) throws Exception {

        File logFile = new File(Config.base(), "logs/" + fileName);
        if (logFile.exists()) {
            // Configs are loaded only when the file exists, once per file, and the same list is
            // passed to every line's task.
            List<AuditConfig> auditConfigs = getAuditConfig();
            logger.info("配置文件数量：{}", auditConfigs.size());
            try (RandomAccessFile randomFile = new RandomAccessFile(logFile, "r")) {
                String rawLine;
                // readLine stops at \n, \r or \r\n and returns null at end of file, so a last line
                // with no line end is still read.
                while ((rawLine = randomFile.readLine()) != null) {
                    try {
                        // readLine turns each byte into one char in the range 0-255, so encoding
                        // with ISO-8859-1 gives back the file's raw bytes. The next line decodes
                        // them with DefaultCharset.name, so multi-byte text is not left split into
                        // single-byte chars.
                        byte[] bytes = rawLine.getBytes(StandardCharsets.ISO_8859_1);
                        String lineStr = new String(bytes, DefaultCharset.name);
                        // Empty lines are skipped. An error while handing a line off is logged,
                        // and reading goes on with the next line.
                        if (lineStr.length() > 0) {
                            this.dearTask(lineStr, auditConfigs);
                        }

                    } catch (Exception ex) {
                        logger.warn("save audit log error：{}", ex.getMessage());
                    }

                }
            }
        } else {
            logger.info("dear audit log {} not exist", fileName);
        }

    }

    /**
     * Parses and stores one line on executorService and returns before that work runs. Any
     * exception there is logged at debug only, so a bad line is dropped without a trace at info
     * level.
     */
    private void dearTask(String lineStr, List<AuditConfig> auditConfigs) {
        CompletableFuture.runAsync(() -> {
            try {
                Matcher matcher = pattern.matcher(lineStr);
                // The pattern is anchored at both ends, so find succeeds only if the whole line
                // matches; any other line is ignored.
                if (matcher.find()) {

                    try (EntityManagerContainer emc = EntityManagerContainerFactory.instance().create()) {
                        AuditLog auditLog = new AuditLog();
                        auditLog.setClientIp(matcher.group(1));
                        auditLog.setNode(Config.node());
                        String time = matcher.group(3);
                        // Group 3 holds three space-separated tokens. Only when it is longer than
                        // 24 characters is the first character skipped and the next 23 parsed.
                        // Otherwise requestTime stays unset.
                        if (time.length() > 24) {
                            time = time.substring(1, 24);
                            auditLog.setRequestTime(DateTools.parse(time, "yyyy-MM-dd HH:mm:ss.SSS"));
                        }
                        // A request line like GET /abc/def?x=1 HTTP/1.1 splits into method, target
                        // and protocol. Fewer than two tokens, or an OPTIONS method, drops the
                        // line.
                        String[] httpInfo = matcher.group(4).split(" ");
                        if (httpInfo.length > 1) {
                            if (HTTP_TYPE_OPTIONS.equalsIgnoreCase(httpInfo[0])) {
                                return;
                            }

                            auditLog.setHttpType(httpInfo[0].toUpperCase());
                            // The stored URL is cut by StringTools.utf8SubString to the limit 255,
                            // while the matching below uses the full target.
                            auditLog.setHttpUrl(StringTools.utf8SubString(httpInfo[1], 255));

                            // The default module is the first path segment: /abc/def splits into
                            // "", abc and def, giving abc. A matching config overrides it.
                            String[] urls = httpInfo[1].split("/");
                            if (urls.length > 1) {
                                auditLog.setModule(urls[1]);
                            }

                            if (ListTools.isNotEmpty(auditConfigs)) {
                                // Configs are tried in query order, and the first match wins.
                                for (AuditConfig ac : auditConfigs) {
                                    if (antPathMatcher.match(ac.getHttpType().toUpperCase() + ac.getMatchUrl(),
                                            auditLog.getHttpType() + StringUtils.substringBefore(httpInfo[1], "?"))) {
                                        auditLog.setModule(ac.getModule());
                                        auditLog.setOperation(ac.getOperation());
                                        break;
                                    }
                                }
                            }

                            // A line with no operation is not stored. This happens when no config
                            // matched or the matched config has no operation.
                            if (StringUtils.isEmpty(auditLog.getOperation())) {
                                return;
                            }
                            auditLog.setHttpStatus(matcher.group(5));
                            if (httpStatusList.contains(auditLog.getHttpStatus())) {
                                if (httpErrorStatusList.contains(auditLog.getHttpStatus())) {
                                    auditLog.setStatus("失败");
                                } else {
                                    auditLog.setStatus("成功");
                                }
                                // An empty group 7 makes Integer.valueOf throw, which the outer
                                // catch turns into a dropped line.
                                auditLog.setSpendTime(Integer.valueOf(matcher.group(7)));

                                String person = matcher.group(8);
                                if (StringUtils.isNotBlank(person)) {
                                    // A malformed percent escape makes URLDecoder throw outside
                                    // the inner try, so the whole line is dropped.
                                    auditLog.setPerson(URLDecoder.decode(person, StandardCharsets.UTF_8));
                                }

                                String sendData = matcher.group(9);
                                if (StringUtils.isNotBlank(sendData)) {
                                    auditLog.setSendData(URLDecoder.decode(sendData, StandardCharsets.UTF_8));
                                    try {
                                        // 匿名或无用户的失败请求，从提交数据的credential中取登录用户
                                        boolean anonymousFailure = httpErrorStatusList.contains(auditLog.getHttpStatus()) && (
                                                ANONYMOUS_USER.equals(person) ||
                                                        StringUtils.isEmpty(person));
                                        // person is compared before URL decoding, so only the
                                        // literal text anonymous or an empty group qualifies.
                                        if (anonymousFailure) {
                                            // Unparsable sent data, or a credential that is not a
                                            // plain value, throws into the catch below. The row is
                                            // still saved with the person it already had.
                                            JsonElement jsonElement = gson.fromJson(auditLog.getSendData(), JsonElement.class);
                                            if (jsonElement.isJsonObject()) {
                                                JsonObject jsonObject = jsonElement.getAsJsonObject();
                                                if (jsonObject.has(LOGIN_USER_ATT)) {
                                                    String loginUser = jsonObject.get(LOGIN_USER_ATT).getAsString();
                                                    if (StringUtils.isNotBlank(loginUser)) {
                                                        auditLog.setPerson(loginUser);
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        logger.debug(e.getMessage());
                                    }
                                }

                                // Each line is committed in its own transaction, with its own
                                // container.
                                emc.beginTransaction(AuditLog.class);
                                emc.persist(auditLog);
                                emc.commit();
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                logger.debug(ex.getMessage());
            }

        }, executorService);
    }
}
