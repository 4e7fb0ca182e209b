/*
 * Stand-in for util.DVControl.convert in the vendor's Windows library util.dll (DV AVI to uncompressed
 * AVI), built into libutil.so by the Maven build. Hands the work on to Debian's ffmpeg: video as raw
 * BGR, audio as PCM. The DV deck natives of DVControl are called by nothing and are not defined here.
 */
#include <jni.h>
#include <spawn.h>
#include <sys/wait.h>

extern char **environ;

JNIEXPORT void JNICALL Java_util_DVControl_convert(JNIEnv *env, jclass cls, jstring input, jstring output)
{
	const char *in = (*env)->GetStringUTFChars(env, input, NULL);
	const char *out = (*env)->GetStringUTFChars(env, output, NULL);
	char *argv[] = {"ffmpeg", "-nostdin", "-y", "-v", "error", "-i", (char *)in,
		"-c:v", "rawvideo", "-pix_fmt", "bgr24", "-c:a", "pcm_s16le", (char *)out, NULL};
	pid_t pid;
	int status = -1;
	if (posix_spawnp(&pid, "ffmpeg", NULL, NULL, argv, environ) != 0 || waitpid(pid, &status, 0) != pid)
		status = -1;
	(*env)->ReleaseStringUTFChars(env, input, in);
	(*env)->ReleaseStringUTFChars(env, output, out);
	if (status != 0)
		(*env)->ThrowNew(env, (*env)->FindClass(env, "util/DVException"), "ffmpeg could not convert the DV file");
}
