/*
 * hello-jni: search suggestions for SearchFragment.stringFromJNI(word, file).
 * The word file holds one word a line. Every word that starts with the given word (case is
 * ignored) is returned, in file order, as "word::rank" entries joined by ";;;" (rank is the
 * word's line number), at most MAX_SUGGESTIONS of them; an empty string when none matches.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <ctype.h>

#define MAX_SUGGESTIONS 10
#define MAX_LINE 256

static int starts_with(const char *word, const char *prefix) {
    for (; *prefix; prefix++, word++) {
        if (tolower((unsigned char) *word) != tolower((unsigned char) *prefix)) {
            return 0;
        }
    }
    return 1;
}

JNIEXPORT jstring JNICALL
Java_com_ixverix_fragment_SearchFragment_stringFromJNI(JNIEnv *env, jclass clazz, jstring searchWord, jstring filename) {
    char result[MAX_SUGGESTIONS * (MAX_LINE + 16)] = "";
    const char *prefix = (*env)->GetStringUTFChars(env, searchWord, NULL);
    const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
    FILE *file = fopen(path, "r");
    if (file != NULL && prefix[0] != '\0') {
        char line[MAX_LINE];
        int rank = 0, found = 0;
        while (found < MAX_SUGGESTIONS && fgets(line, sizeof line, file) != NULL) {
            line[strcspn(line, "\r\n")] = '\0';
            rank++;
            if (line[0] != '\0' && starts_with(line, prefix)) {
                char entry[MAX_LINE + 16];
                snprintf(entry, sizeof entry, "%s%s::%d", found ? ";;;" : "", line, rank);
                strcat(result, entry);
                found++;
            }
        }
    }
    if (file != NULL) {
        fclose(file);
    }
    (*env)->ReleaseStringUTFChars(env, searchWord, prefix);
    (*env)->ReleaseStringUTFChars(env, filename, path);
    return (*env)->NewStringUTF(env, result);
}
