/* Stand-in for the framework's native libraries: one small shared object, built under each library name that the
   application class loads, so that System.loadLibrary succeeds on the host. The framework's work is done by the
   Java stand-ins under the framework binding's package; the two native methods that the app's own classes declare
   are here. */
#include <jni.h>

/* MDMLoader.init: hands the managed configuration to the framework. The Java stand-in reads config values from the
   app's calls directly, so there is nothing to hand over. */
JNIEXPORT void JNICALL Java_com_cisco_jabber_droid_MDMLoader_init(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
}

/* AlarmService.processAlarmExpiry: wakes the framework's timers after an alarm. The Java stand-in keeps no timers. */
JNIEXPORT void JNICALL Java_com_cisco_jabber_system_utils_AlarmService_processAlarmExpiry(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
}
