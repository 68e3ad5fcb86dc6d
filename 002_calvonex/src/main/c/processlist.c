/* The native side of com.calvonex.WaitForProcessExit.inTaskList, for both modules: how many
   running processes have the given name (on Linux, the name in /proc/<pid>/comm), or -1 when the
   process table can't be read. */
#include <jni.h>
#include <ctype.h>
#include <dirent.h>
#include <stdio.h>
#include <string.h>

JNIEXPORT jint JNICALL
Java_com_calvonex_WaitForProcessExit_inTaskList (JNIEnv *env, jclass cls, jstring process)
{
  const char *name = (*env)->GetStringUTFChars (env, process, NULL);
  DIR *proc = opendir ("/proc");
  struct dirent *entry;
  jint count = 0;

  if (proc == NULL)
    count = -1;
  else
    {
      while ((entry = readdir (proc)) != NULL)
	{
	  char path[64 + sizeof entry->d_name];
	  char comm[64];
	  FILE *file;

	  if (!isdigit ((unsigned char) entry->d_name[0]))
	    continue;
	  snprintf (path, sizeof path, "/proc/%s/comm", entry->d_name);
	  /* A process that has exited since readdir is skipped. */
	  file = fopen (path, "r");
	  if (file == NULL)
	    continue;
	  if (fgets (comm, sizeof comm, file) != NULL)
	    {
	      comm[strcspn (comm, "\n")] = '\0';
	      if (strcmp (comm, name) == 0)
		count++;
	    }
	  fclose (file);
	}
      closedir (proc);
    }
  (*env)->ReleaseStringUTFChars (env, process, name);
  return count;
}
