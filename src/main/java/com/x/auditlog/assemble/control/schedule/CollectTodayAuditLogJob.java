/*
 * Tails today's application and center request logs for this node and stores matching lines as
 * AuditLog rows on each scheduled run. Static state shared by all instances, namely the current
 * date and one byte offset per file, lets each run read only what was appended since the last one.
 * The first run in a process has no date yet, so it deletes this node's rows from today on, then
 * reads both files from the start. On a day change, the previous day's files are finished from
 * their saved offsets before the offsets restart at zero. Complete lines go to dearTask on a
 * three-thread pool, which parses and saves them as CollectAuditLogJob does.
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
import org.quartz.JobExecutionContext;

import thredds.inventory.filter.AntPathMatcher;

public class CollectTodayAuditLogJob extends AbstractJob {

    private static Logger logger = LoggerFactory.getLogger(CollectTodayAuditLogJob.class);

    /**
     * Static, so tryLock skips overlapping runs across instances rather than queueing them.
     * Holding it also means one run at a time updates date and the offsets.
     */
    private static ReentrantLock lock = new ReentrantLock();

    /**
     * Same line format as CollectAuditLogJob.pattern; groups 2 and 6 are not read.
     */
    public static final Pattern pattern = Pattern.compile(
            "^(\\S+) - (\\S+) (\\S+ \\S+ \\S+) \"([\\s\\S]+)\" (\\d*) (\\d*) (\\d*) \"(\\S*)\" *([\\s\\S]*)$");

    private static final String HTTP_TYPE_OPTIONS = "OPTIONS";

    /**
     * Statuses that produce a row; any other status drops the line.
     */
    private static List<String> httpStatusList = List.of("200", "301", "304", "401", "403", "500");

    /**
     * Failure statuses. Only for these is an anonymous person replaced by the credential in the
     * sent data.
     */
    private static List<String> httpErrorStatusList = List.of("401", "403", "500");

    private static final String LOGIN_USER_ATT = "credential";

    private static final String ANONYMOUS_USER = "anonymous";

    /**
     * A pool separate from CollectAuditLogJob's, although its threads use the same name pattern.
     * Its queue has no bound, so queued lines wait there.
     */
    private static ExecutorService executorService = new ScheduledThreadPoolExecutor(3,
            new BasicThreadFactory.Builder().namingPattern("collectAuditLogJob-pool-%d").daemon(true).build());

    private Gson gson = new Gson();

    private AntPathMatcher antPathMatcher = new AntPathMatcher();

    /**
     * yyyyMMdd of the files being tailed. It stays empty until the first run in this process gets
     * past clearing.
     */
    private static volatile String date = "";

    /**
     * Byte position just after the last complete line handed to dearTask from the application
     * file; the next run seeks here. It is advanced before the line is saved, so a line whose save
     * fails is not read again.
     */
    private static volatile long appFileReadSize = 0;
    /**
     * The same kind of offset, for the center file.
     */
    private static volatile long centerFileReadSize = 0;

    private static final int LIST_SUB_SIZE = 100;

    @Override
    public void schedule(JobExecutionContext jobExecutionContext) {
        // Takes no date from the context; the clock decides which files are tailed.
        this.dearAuditLog();
    }

    /**
     * Returns only enabled configs. They are queried again on every run, so changes apply from the
     * next run. A run that finds none reads nothing and leaves the offsets where they were.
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

    public void dearAuditLog() {
        // A run that finds the lock held is skipped silently.
        if (lock.tryLock()) {
            logger.info("CollectAuditLog start app line:{}===========", appFileReadSize);
            try {
                // Because the offsets start at zero in a new process, today's files are read again
                // in full, and clearing first keeps those lines from being stored twice. If
                // clearing throws, date stays empty and the next run tries again.
                if(StringUtils.isEmpty(date)){
                    clearTodayLog();
                }

                String curDate = DateTools.format(new Date(), "yyyyMMdd");
                // A new day means new file names, so both offsets restart at zero, once the rest of
                // the previous day's files has been read from the saved offsets.
                if(!curDate.equals(date)){
                    // Example: date is d and the clock now gives d+1. The rest of the d files is
                    // read from the saved offsets, then date becomes d+1 and both offsets are
                    // zero. With no enabled config, the rest of the d files is not read before the
                    // reset.
                    if (StringUtils.isNotEmpty(date)) {
                        List<AuditConfig> auditConfigs = getAuditConfig();
                        if (!auditConfigs.isEmpty()) {
                            this.dearAppServerLog("application.request." + date + "." + Config.node() + ".log", auditConfigs);
                            this.dearCenterServerLog("center.request." + date + "." + Config.node() + ".log", auditConfigs);
                        }
                    }
                    date = curDate;
                    appFileReadSize = 0;
                    centerFileReadSize = 0;
                }
                // Queried again, after any day-change catch-up, for the files of the current date.
                List<AuditConfig> auditConfigs = getAuditConfig();
                if (!auditConfigs.isEmpty()) {
                    String node = Config.node();
                    // Files are named by kind, date and node under the logs folder of
                    // Config.base().
                    String fileName = "application.request." + date + "." + node + ".log";
                    this.dearAppServerLog(fileName, auditConfigs);

                    fileName = "center.request." + date + "." + node + ".log";
                    this.dearCenterServerLog(fileName, auditConfigs);
                }
            } catch (Exception ex) {
                logger.error(ex);
            } finally {
                logger.info("CollectAuditLog end app line:{}===========", appFileReadSize);
                // Released while tasks started in this run may still be queued on the pool.
                lock.unlock();
            }

        }

    }

    /**
     * Deletes this node's rows whose requestTime is at or after DateTools.floorDate of the current
     * clock date. There is no upper bound, and rows with no requestTime are not matched. Ids are
     * fetched first and deleted in ListTools.batch groups, each group in its own transaction.
     */
    private void clearTodayLog() throws Exception {
        try (EntityManagerContainer emc = EntityManagerContainerFactory.instance().create()) {
            EntityManager em = emc.get(AuditLog.class);
            CriteriaBuilder cb = em.getCriteriaBuilder();
            CriteriaQuery<String> cq = cb.createQuery(String.class);
            Root<AuditLog> root = cq.from(AuditLog.class);
            Predicate p = cb.equal(root.get(AuditLog_.node), Config.node());
            // 清除这一天的。
            p = cb.and(p, cb.greaterThanOrEqualTo(root.get(AuditLog_.requestTime), DateTools.floorDate(new Date(), 0)));
            cq.select(root.get(AuditLog_.id)).where(p);
            List<String> list = em.createQuery(cq).getResultList();
            for (List<String> subList : ListTools.batch(list, LIST_SUB_SIZE)) {
                emc.beginTransaction(AuditLog.class);
                emc.delete(AuditLog.class, subList);
                emc.commit();
            }
        }
    }

    /**
     * Reads the application file from appFileReadSize up to its last complete line. dearAuditLog
     * calls it only while holding the lock, so two runs do not advance the shared offset at once.
     */
    public void dearAppServerLog(String fileName, List<AuditConfig> auditConfigs) throws Exception {

        File logFile = new File(Config.base(), "logs/" + fileName);
        if (logFile.exists()) {
            // Used only to log the first line read in each call.
            int lineCount = 0;
            try (RandomAccessFile randomFile = new RandomAccessFile(logFile, "r")) {
                // Nothing is read when the file is not longer than the offset. A file that got
                // shorter stays unread until it grows past the offset again.
                if (randomFile.length() > appFileReadSize) {
                    randomFile.seek(appFileReadSize);
                    String rawLine;
                    // readLine returns text without its line end and turns each byte into one char
                    // in the range 0-255.
                    while ((rawLine = randomFile.readLine()) != null) {
                        try {
                            // A last line with no line end yet is still being written: it is
                            // left, with the offset before it, for the next run.
                            randomFile.seek(randomFile.getFilePointer() - 1);
                            int end = randomFile.read();
                            if (end != '\n' && end != '\r') {
                                break;
                            }
                            // As in CollectAuditLogJob, ISO-8859-1 gives back the raw bytes, so
                            // decoding them with DefaultCharset.name rebuilds multi-byte text.
                            byte[] bytes = rawLine.getBytes(StandardCharsets.ISO_8859_1);
                            // 记录已读到的文件位置（含换行符）
                            appFileReadSize = randomFile.getFilePointer();
                            String lineStr = new String(bytes, DefaultCharset.name);
                            if (lineCount == 0) {
                                logger.info("read first line:{}", lineStr);
                                lineCount++;
                            }
                            // An empty line still moves the offset but starts no task. An error
                            // while handing a line off is logged, and the loop continues with the
                            // next line.
                            if (lineStr.length() > 0) {
                                this.dearTask(lineStr, auditConfigs);
                            }
                        } catch (Exception ex) {
                            logger.warn("save app audit log error：{}", ex.getMessage());
                        }
                    }
                }
            }
        } else {
            logger.info("dear app audit log {} not exist", fileName);
        }

    }

    /**
     * Same as dearAppServerLog but for the center file and centerFileReadSize, and without the
     * first-line log.
     */
    public void dearCenterServerLog(String fileName, List<AuditConfig> auditConfigs) throws Exception {

        File logFile = new File(Config.base(), "logs/" + fileName);
        if (logFile.exists()) {
            try (RandomAccessFile randomFile = new RandomAccessFile(logFile, "r")) {
                // The same length check and seek as for the application file, so a file that
                // shrank below its offset is left alone.
                if (randomFile.length() > centerFileReadSize) {
                    randomFile.seek(centerFileReadSize);
                    String rawLine;
                    while ((rawLine = randomFile.readLine()) != null) {
                        try {
                            // A last line with no line end yet is still being written: it is
                            // left, with the offset before it, for the next run.
                            randomFile.seek(randomFile.getFilePointer() - 1);
                            int end = randomFile.read();
                            if (end != '\n' && end != '\r') {
                                break;
                            }
                            // Same raw-byte recovery as the application file, then decoded with
                            // DefaultCharset.name.
                            byte[] bytes = rawLine.getBytes(StandardCharsets.ISO_8859_1);
                            // 记录已读到的文件位置（含换行符）
                            centerFileReadSize = randomFile.getFilePointer();
                            String lineStr = new String(bytes, DefaultCharset.name);
                            if (lineStr.length() > 0) {
                                this.dearTask(lineStr, auditConfigs);
                            }
                        } catch (Exception ex) {
                            logger.warn("save center audit log error：{}", ex.getMessage());
                        }
                    }
                }
            }
        } else {
            logger.info("dear center audit log {} not exist", fileName);
        }

    }

    /**
     * Parses and stores one line on executorService and returns before that work runs. Any
     * exception there is only logged at debug, and the line is dropped.
     */
    private void dearTask(String lineStr, List<AuditConfig> auditConfigs) {
        CompletableFuture.runAsync(() -> {
            try {
                Matcher matcher = pattern.matcher(lineStr);
                // The pattern is anchored, so only a line that matches as a whole can be stored.
                if (matcher.find()) {

                    try (EntityManagerContainer emc = EntityManagerContainerFactory.instance().create()) {
                        AuditLog auditLog = new AuditLog();
                        auditLog.setClientIp(matcher.group(1));
                        auditLog.setNode(Config.node());
                        String time = matcher.group(3);
                        // Only a group 3 longer than 24 characters is parsed, skipping its first
                        // character and keeping 23. Otherwise requestTime stays unset.
                        if (time.length() > 24) {
                            time = time.substring(1, 24);
                            auditLog.setRequestTime(DateTools.parse(time, "yyyy-MM-dd HH:mm:ss.SSS"));
                        }
                        // Method and target come from the request line. Fewer than two tokens, or
                        // an OPTIONS method, drops the line.
                        String[] httpInfo = matcher.group(4).split(" ");
                        if (httpInfo.length > 1) {
                            if (HTTP_TYPE_OPTIONS.equalsIgnoreCase(httpInfo[0])) {
                                return;
                            }

                            auditLog.setHttpType(httpInfo[0].toUpperCase());
                            auditLog.setHttpUrl(StringTools.utf8SubString(httpInfo[1], 255));

                            // The module defaults to the first path segment, so /abc/def gives
                            // abc, until a config overrides it.
                            String[] urls = httpInfo[1].split("/");
                            if (urls.length > 1) {
                                auditLog.setModule(urls[1]);
                            }

                            if (ListTools.isNotEmpty(auditConfigs)) {
                                for (AuditConfig ac : auditConfigs) {
                                    if (antPathMatcher.match(ac.getHttpType().toUpperCase() + ac.getMatchUrl(),
                                            auditLog.getHttpType() + StringUtils.substringBefore(httpInfo[1], "?"))) {
                                        auditLog.setModule(ac.getModule());
                                        auditLog.setOperation(ac.getOperation());
                                        break;
                                    }
                                }
                            }

                            // No operation from a config means no row.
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
                                // An empty group 7 throws here, and the line is dropped.
                                auditLog.setSpendTime(Integer.valueOf(matcher.group(7)));

                                String person = matcher.group(8);
                                if (StringUtils.isNotBlank(person)) {
                                    // A malformed escape in the person or the sent data throws
                                    // outside the inner try and drops the line.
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
                                        // The raw person, before decoding, must be anonymous or
                                        // empty. Unparsable JSON falls to the catch, and the row
                                        // keeps its person.
                                        if (anonymousFailure) {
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

                                // Each line gets its own container and its own transaction.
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
