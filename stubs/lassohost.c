/* Stand-in for the host's native side: the module's native methods, each handed to a static method
   of com.calnelia.lassopro.LassoHost. */
#include <jni.h>

static jobjectArray storeManExecute(JNIEnv *env, jstring sql)
{
	jclass host = (*env)->FindClass(env, "com/calnelia/lassopro/LassoHost");
	jmethodID m = (*env)->GetStaticMethodID(env, host, "storeManExecute", "(Ljava/lang/String;)[[Ljava/lang/String;");
	return (jobjectArray)(*env)->CallStaticObjectMethod(env, host, m, sql);
}

JNIEXPORT jobjectArray JNICALL Java_com_calnelia_jdbc_JDBCLoader_StoreManExecute(JNIEnv *env, jclass cls, jstring sql)
{
	return storeManExecute(env, sql);
}

JNIEXPORT jobjectArray JNICALL Java_com_calnelia_jdbc_JDBCDataSource_StoreManExecute(JNIEnv *env, jclass cls, jstring sql)
{
	return storeManExecute(env, sql);
}

JNIEXPORT void JNICALL Java_com_calnelia_jdbc_JDBCDataSource_registerJDBCModule(JNIEnv *env, jobject self,
	jstring name, jstring func, jint flags)
{
	jclass host = (*env)->FindClass(env, "com/calnelia/lassopro/LassoHost");
	jmethodID m = (*env)->GetStaticMethodID(env, host, "registerJDBCModule",
		"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;I)V");
	(*env)->CallStaticVoidMethod(env, host, m, self, name, func, flags);
}
