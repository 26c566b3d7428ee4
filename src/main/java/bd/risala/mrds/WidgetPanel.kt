/*
 * Every kind of home-screen widget the app offers, each with its receiver and its Glance widget, so
 * Widgets.refreshAll reaches every placed one.
 */
package bd.risala.mrds

import androidx.glance.appwidget.GlanceAppWidget
import bd.risala.mrds.widget.*

object WidgetPanel {
    enum class Kind(val provider: Class<*>, val widget: GlanceAppWidget) {
        DIRECTOR(DirectorReceiver::class.java, DirectorWidget()),
        APPROVALS(ApprovalsReceiver::class.java, ApprovalsWidget()),
        ATTENDANCE(AttendanceReceiver::class.java, AttendanceWidget()),
        FINANCE(FinanceReceiver::class.java, FinanceWidget()),
        ALERTS(AlertsReceiver::class.java, AlertsWidget()),
        TASKS(TasksReceiver::class.java, TasksWidget()),
        KITCHEN(KitchenReceiver::class.java, KitchenWidget()),
        AWQAT(AwqatReceiver::class.java, AwqatWidget()),
        SUMMARY(RisalaSummaryReceiver::class.java, RisalaSummaryWidget()),
        TASKS_QUICK(TasksQuickReceiver::class.java, TasksQuickWidget()),
    }
}
