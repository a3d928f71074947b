/*
 * Runs a sticky background service that, on each checkRemind broadcast, reads the saved
 * memorial-day list and posts system notifications for dates 7, 3, 1 or 0 days away. onCreate sets
 * up the notification manager and registers the receiver. The receiver hands work to
 * showMemorialTips, which runs off the main thread, parses the JSON list with Gson and asks
 * calcNextMemData about each yearly ("1") or monthly ("2") entry. It then passes every hit to
 * showMemorialNotification. The remindCalendar preference limits that round to once per date,
 * while the long-absence check runs on every broadcast. notifyId is shared by both kinds of
 * notification and is reset only when a round starts.
 */
package com.elmetro.ring.activity.memor

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import android.support.v4.app.NotificationCompat

import com.coolerfall.daemon.Daemon
import com.elmetro.ring.R
import com.elmetro.ring.activity.memor.tool.DateUtil
import com.elmetro.ring.model.MemorialDay
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.DrAction
import com.elmetro.ring.util.DringUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.Calendar

import org.jetbrains.anko.doAsync

/**
 * 每天检查一次是否有需要提醒的纪念日，有就创建一个通知显示在系统通知栏
 */
class AnniversaryService : Service() {
    /**
     * Notification ID counter; each posted note takes the next value, so notes from one round
     * don't replace each other.
     */
    private var notifyId = 0

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks the system to recreate the service after it is killed; the start
        // intent carries nothing, since work is driven by the broadcast.
        return Service.START_STICKY
    }

    override fun onCreate() {
        super.onCreate()
        init()
        Daemon.run(this,AnniversaryService::class.java, 2 * 60)
    }

    fun init() {
        // Must be set before any broadcast arrives, because both show methods dereference it with
        // !!.
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        registerTipReceiver()
        DringUtil.setDailyReminder(this, false);
    }

    private val reminderReceiver: BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            // The filter only admits checkRemind, so this check repeats it; any other action is
            // ignored.
            if (intent.action == com.elmetro.ring.util.DrAction.checkRemind) {
                showMemorialTips()
            }
        }
    }

    /**
     * 注册开启广播接收
     */
    fun registerTipReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(DrAction.checkRemind)
        registerReceiver(reminderReceiver, intentFilter)
    }

    private var notificationManager: NotificationManager? = null

    override fun onDestroy() {
        super.onDestroy()
        if (reminderReceiver != null) {
            this.unregisterReceiver(reminderReceiver)
        }
        // Starts a new instance right after this one is destroyed, once its receiver has been
        // released so the new instance registers its own.
        startService(Intent(this, AnniversaryService::class.java))
    }

    /**
     * 显示纪念日提醒
     */
    fun showMemorialTips() {
        // doAsync moves the preference reads, JSON parsing and posting onto a background thread,
        // so notifyId is changed off the main thread.
        doAsync {
            val memListStr = AppUtil.getStringPref("remind_list", "")
            val todyCalendar = DateUtil.getNowTime()
            // An empty list skips the round and leaves remindCalendar unchanged, so a list saved
            // later the same day is still checked.
            if (memListStr.length > 0) {
                val memRemindCalendar = AppUtil.getStringPref("remindCalendar", "")
                // remindCalendar holds the last date a round ran; a match with today means this
                // date was already handled.
                if (memRemindCalendar != todyCalendar) {
                    // IDs restart at 0 and the earlier day's notifications are cleared before a new
                    // round is posted.
                    notifyId = 0 //通知编号重置为0
                    notificationManager!!.cancelAll()
                    // The TypeToken keeps MemorialDay as the element type; a JSON null gives a
                    // null list, which the safe call below skips.
                    val memorList: List<MemorialDay>? =
                            Gson().fromJson<List<MemorialDay>>(memListStr, object : TypeToken<List<MemorialDay>>() {

                            }.type)

                    memorList?.forEach {
                        // Other reminder values post nothing.
                        if (it.reminder == "1" || it.reminder == "2") {
                            // MyTime splits the stored date; a string without three parts leaves
                            // empty fields, and Integer.parseInt then throws
                            // NumberFormatException.
                            val data = calcNextMemData(it, MyTime(it.time))
                            if (data != null) {
                                showMemorialNotification(this@AnniversaryService, it, data)
                            }
                        }
                    }
                    //记录下来，这个日历已提示过，今天别再提示
                    AppUtil.saveString("remindCalendar", todyCalendar)
                }
            }
            // after the round above, whose cancelAll would otherwise clear this note
            notifyIfAbsentTooLong()
        }
    }

    /**
     * 如果已经7天以上没进入app了，就提醒一下
     */
    fun notifyIfAbsentTooLong() {
        val todyCalendar = DateUtil.getNowTime()
        // Defaults to today, so a missing launch record compares today with itself.
        val lastLaunchAppTime = AppUtil.getStringPref("lastLaunchAppTime", todyCalendar)
        val diff = DateUtil.daysBetween(todyCalendar, lastLaunchAppTime)
        // Checked on every broadcast, not once per date, so the note can repeat while the absence
        // lasts.
        if ( diff>= 7) {
            showLongAbsenceNotification(this)
        }

    }

    /**
     * 弹出通知提醒好久未进入app
     */
    fun showLongAbsenceNotification(context: Context) {
        val builder = NotificationCompat.Builder(context)
        builder.setContentTitle("亲,好久不见!")
        builder.setContentText("一大波志同道合的DR族等你来开趴;与你一起快乐、一起分担,不离不弃")
        builder.setTicker("好久不见,一大波志同道合的DR族等你来开趴;与你一起快乐、一起分担,不离不弃")
        builder.setWhen(System.currentTimeMillis())
        builder.priority = Notification.PRIORITY_DEFAULT
        builder.setAutoCancel(true)
        builder.setOngoing(false)
        builder.setDefaults(Notification.DEFAULT_VIBRATE)
        builder.setSmallIcon(R.drawable.ic_launcher)
        builder.setAutoCancel(true)
        builder.setContentIntent(buildActionPendingIntent(DrAction.onlyOpenMainActivity))
        // Takes the next ID after the memorial notes, so it appears beside them instead of
        // replacing one.
        notificationManager!!.notify(notifyId++, builder.build())
    }

    /**
     * 弹出通知提醒纪念日
     */
    fun showMemorialNotification(context: Context, memorialDay: MemorialDay, memData: MemData) {
        val builder = NotificationCompat.Builder(context)
        // calcNextMemData only returns 7, 3, 1 or 0 here; a negative value falls to the final
        // branch and posts nothing.
        if (memData.daysLeft > 0) {
            //还有7天、3天、1天
            if (memorialDay.reminder == "1") {
                builder.setContentTitle("亲," + memorialDay.title + memorialDay.anniversary + "周年快到了!")
            } else if (memorialDay.reminder == "2") {
                builder.setContentTitle("亲," + memorialDay.title + "快到了!")
            }
            builder.setContentText("距离" + memData.nextMemDate + "还有" + memData.daysLeft + "天!")
        } else if (memData.daysLeft == 0) {
            //就是纪念日当天
            if (memorialDay.reminder == "1") {
                builder.setContentTitle("亲," + memorialDay.title + memorialDay.anniversary + "周年到了!")
            } else if (memorialDay.reminder == "2") {
                builder.setContentTitle("亲," + memorialDay.title + "到了!")
            }
            builder.setContentText("备注:就是今天啦^_^")
        } else {

            return
        }
        builder.setTicker("您有一条来自DR族的提醒")
        builder.setWhen(System.currentTimeMillis())
        builder.priority = Notification.PRIORITY_DEFAULT
        builder.setAutoCancel(true)
        builder.setOngoing(false)
        builder.setDefaults(Notification.DEFAULT_VIBRATE)
        builder.setSmallIcon(R.drawable.ic_launcher)
        builder.setAutoCancel(true)
        // Tapping sends openMainActivity to MemorRemindReceiver; the long-absence note sends
        // onlyOpenMainActivity instead.
        builder.setContentIntent(buildActionPendingIntent(DrAction.openMainActivity))
        notificationManager!!.notify(notifyId++, builder.build())
    }

    /**
     * 创建 意图行为 PendingIntent
     */
    fun buildActionPendingIntent(action: String): PendingIntent {
        val intent = Intent(this, MemorRemindReceiver::class.java)
        intent.action = action
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification with the same action
        // share one PendingIntent; the two actions stay distinct because the action is part of
        // PendingIntent identity.
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * 计算下一个纪念日的剩余天数(还有7,3,1天...;count=0说明就是纪念当天)
     */
    fun calcNextMemData(memorialDay: MemorialDay, momorTime: MyTime): MemData? {
        val remindTime = momorTime.time
        // A positive interval marks a start date still ahead of today, so the entry gets no
        // reminder yet.
        val interval = DateUtil.daysBetween(remindTime, DateUtil.getNowTime())
        if (interval > 0) {
            //纪念日在今天之后,还没开始,不提醒
            return null
        } else {
            val nowTime = DateUtil.getNowTime()
            val calendar = Calendar.getInstance()
            val nowY = calendar.get(Calendar.YEAR)
            val nowM = calendar.get(Calendar.MONTH) + 1
            val nowD = calendar.get(Calendar.DAY_OF_MONTH)
            val memY = Integer.parseInt(momorTime.year)
            val memM = parseDayNumber(momorTime.month)
            val memD = parseDayNumber(momorTime.day)
            var memNextDate = ""
            val nowMyTime = MyTime(nowTime)
            val nextNowY = nowY + 1 //今年的下一年
            // Yearly: the date is placed in this year and in next year, each clamped to that
            // month's length, and the first one 7, 3, 1 or 0 days away wins. A 02-29 entry in 2025
            // gives theYearMaxDay 28, so memNowY is 2025-02-28.
            if (memorialDay.reminder == "1") {
                //每周年提醒

                //本年
                val theYearMaxDay = getMonthMaxDay(nowY, memM)
                val memNowY: String
                // Strict > sends a day equal to the month length to the else branch; the value is
                // the same, only any zero padding is lost.
                if (theYearMaxDay > memD) {
                    memNowY = nowY.toString() + "-" + momorTime.month + "-" + momorTime.day
                } else {
                    memNowY = nowY.toString() + "-" + momorTime.month + "-" + theYearMaxDay
                }
                //本年的下一年
                val nextYearMaxDay = getMonthMaxDay(nextNowY, memM)
                val memNextY: String
                if (nextYearMaxDay > memD) {
                    memNextY = nextNowY.toString() + "-" + momorTime.month + "-" + momorTime.day
                } else {
                    memNextY = nextNowY.toString() + "-" + momorTime.month + "-" + nextYearMaxDay
                }


                val nowCount = DateUtil.daysBetween(memNowY, nowTime)
                val nextYCount = DateUtil.daysBetween(memNextY, nowTime)

                // Next year's date catches entries early in the year seen late in December, such
                // as 01-03 viewed on Dec 27.
                if (nowCount == 7 || nowCount == 3 || nowCount == 1 || nowCount == 0) {
                    return MemData(memNowY, nowCount)
                } else if (nextYCount == 7 || nextYCount == 3 || nextYCount == 1 || nextYCount == 0) {
                    return MemData(memNextY, nextYCount)
                } else {
                    return null
                }
            } else if (memorialDay.reminder == "2") {
                //每月提醒
                if (nowD == memD) {
                    // Same day of month returns today with 0 without calling daysBetween.
                    return MemData(DateUtil.getNowTime(), 0)
                } else if (nowD > memD) {
                    // December rolls over to January of next year, written unpadded: memD 31 in
                    // 2024 gives 2025-1-31.
                    if (nowM == 12) {
                        //过完年的第一个月(就是下一年的第一个月)
                        val nextYear = nowY + 1
                        val nextYearMaxDay = getMonthMaxDay(nextYear, 1)
                        if (nextYearMaxDay >= memD) {
                            memNextDate = nextYear.toString() + "-" + 1 + "-" + momorTime.day
                        } else {
                            memNextDate = nextYear.toString() + "-" + 1 + "-" + nextYearMaxDay
                        }
                    } else {
                        //下一个月(今年)
                        val nextMonth = nowM + 1
                        // Clamped to the next month's length: memD 30 seen on 2024-01-31 gives
                        // 2024-2-29.
                        val nextMonthMaxDay = getMonthMaxDay(nowY, nextMonth)
                        if (nextMonthMaxDay >= memD) {
                            memNextDate = nowMyTime.year + "-" + nextMonth + "-" + momorTime.day
                        } else {
                            memNextDate = nowMyTime.year + "-" + nextMonth + "-" + nextMonthMaxDay
                        }
                    }
                } else if (nowD < memD) {
                    //本月
                    val maxDay = getMonthMaxDay(nowY, nowM)
                    // memD 31 seen on April 10 gives maxDay 30, so the date is built from today's
                    // year and month with day 30.
                    if (maxDay >= memD) {
                        memNextDate = nowMyTime.year + "-" + nowMyTime.month + "-" + momorTime.day
                    } else {
                        memNextDate = nowMyTime.year + "-" + nowMyTime.month + "-" + maxDay
                    }
                }

                val count = DateUtil.daysBetween(memNextDate, nowTime);
                // Only these four distances produce a reminder; every other count returns null.
                if (count == 7 || count == 3 || count == 1 || count == 0) {
                    return MemData(memNextDate, count)
                } else {
                    return null
                }
            }

        }
        return null
    }

    /**
     * 得到数字形式的天数(去掉前缀"0")
     *
     * @param day 01,02,...09
     * @return 1,2,...9
     */
    fun parseDayNumber(day: String): Int {
        // replace drops every "0"; behind the leading-zero check, "07" gives 7.
        return if (day.startsWith("0")) {
            Integer.parseInt(day.replace("0", ""))
        } else {
            Integer.parseInt(day)
        }
    }

    fun getMonthMaxDay(year: Int, month: Int): Int {
        val calendar = Calendar.getInstance()
        // Day 1 keeps set from rolling into the next month; month is 1-based, so (2024, 2) gives
        // 29.
        calendar.set(year, month - 1, 1)
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
    }


    /**
     * Result of calcNextMemData: the target date string and its distance in days.
     */
    inner class MemData(var nextMemDate: String//下次纪念日 yyyy-MM-dd
                  , var daysLeft: Int  //距离下次还有多少天 :7,3,1,0
    ) {

        override fun toString(): String {
            return "$nextMemDate;$daysLeft"
        }
    }

    //辅助类
    inner class MyTime(var time: String //yyyy-MM-dd
    ) {
        var year = ""
        var month = ""
        var day = ""

        init { //初始化 分解成年月日
            // dropLastWhile removes trailing empty pieces, so "2020-05-" yields two parts and all
            // fields stay empty.
            val times = time.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (times.size == 3) {
                this.year = times[0]
                this.month = times[1]
                this.day = times[2]
            }
        }


        override fun toString(): String {
            return "$year-$month-$day"
        }
    }
}
