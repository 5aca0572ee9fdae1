/*
 * Stand-in for the handheld's native library libserial_port (used by
 * com.jaldetor.lib.io.serial.SerialPort): opens a tty at a baud rate in raw mode and hands back
 * its FileDescriptor; closes it again. On this machine the tty is one end of a pseudo-terminal.
 */
#include <jni.h>
#include <fcntl.h>
#include <termios.h>
#include <unistd.h>

static speed_t to_speed(jint baudrate)
{
    switch (baudrate) {
    case 9600: return B9600;
    case 19200: return B19200;
    case 38400: return B38400;
    case 57600: return B57600;
    case 115200: return B115200;
    case 230400: return B230400;
    case 460800: return B460800;
    case 921600: return B921600;
    default: return 0;
    }
}

JNIEXPORT jobject JNICALL
Java_com_jaldetor_lib_io_serial_SerialPort_openSerialPort(JNIEnv *env, jclass clazz, jstring path, jint baudrate)
{
    speed_t speed = to_speed(baudrate);
    if (speed == 0 || path == NULL)
        return NULL;

    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    if (name == NULL)
        return NULL;
    int fd = open(name, O_RDWR | O_NOCTTY);
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (fd < 0)
        return NULL;

    struct termios cfg;
    if (tcgetattr(fd, &cfg) != 0) {
        close(fd);
        return NULL;
    }
    cfmakeraw(&cfg);
    cfsetispeed(&cfg, speed);
    cfsetospeed(&cfg, speed);
    if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
        close(fd);
        return NULL;
    }

    jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
    jmethodID init = (*env)->GetMethodID(env, fdClass, "<init>", "()V");
    jfieldID fdField = (*env)->GetFieldID(env, fdClass, "fd", "I");
    jobject descriptor = (*env)->NewObject(env, fdClass, init);
    if (descriptor == NULL) {
        close(fd);
        return NULL;
    }
    (*env)->SetIntField(env, descriptor, fdField, fd);
    return descriptor;
}

JNIEXPORT void JNICALL
Java_com_jaldetor_lib_io_serial_SerialPort_closeSerialPort(JNIEnv *env, jclass clazz, jobject descriptor)
{
    jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
    jfieldID fdField = (*env)->GetFieldID(env, fdClass, "fd", "I");
    int fd = (*env)->GetIntField(env, descriptor, fdField);
    if (fd >= 0) {
        close(fd);
        (*env)->SetIntField(env, descriptor, fdField, -1);
    }
}
