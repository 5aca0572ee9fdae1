/*
 * Stand-in for the handheld's native library libsystem_control (used by
 * com.jaldetor.lib.control.HWControl): the power, trigger, aim and reset lines of the scanner and
 * RFID modules. This machine has no such lines, so the calls only record the state they set.
 */
#include <jni.h>

static jboolean scan_power, rfid_power, scan_trigger, scan_aim;
static int rfid_resets;

JNIEXPORT void JNICALL
Java_com_jaldetor_lib_control_HWControl_powerScan(JNIEnv *env, jclass clazz, jboolean enable)
{
    scan_power = enable;
}

JNIEXPORT void JNICALL
Java_com_jaldetor_lib_control_HWControl_powerRfid(JNIEnv *env, jclass clazz, jboolean enable)
{
    rfid_power = enable;
}

JNIEXPORT void JNICALL
Java_com_jaldetor_lib_control_HWControl_enableScanTrigger(JNIEnv *env, jclass clazz, jboolean enable)
{
    scan_trigger = enable;
}

JNIEXPORT void JNICALL
Java_com_jaldetor_lib_control_HWControl_enableScanAim(JNIEnv *env, jclass clazz, jboolean enable)
{
    scan_aim = enable;
}

JNIEXPORT void JNICALL
Java_com_jaldetor_lib_control_HWControl_resetRfid(JNIEnv *env, jclass clazz)
{
    rfid_resets++;
}
