/* jni.c - the Engine natives of the calculator: standard mode, RPN,
 * Compute, Format and ReprintValue. */
#include <jni.h>
#include <locale.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include "engine.h"

#define JFN(ret, name) JNIEXPORT ret JNICALL Java_com_aldabex_powerone_engine_Engine_##name

static locale_t c_locale; /* numbers always use '.' */
static EngExpr *g_expr;   /* last compiled expression; the engine owns it */
static char *g_src;       /* its text, for error positions */
static Value g_last;      /* value of "last" */
static int g_last_err;

static void enter(void)
{
	if (c_locale)
		uselocale(c_locale);
}

/* Java string to UTF-8 (malloc'd, never NULL). */
static char *utf8(JNIEnv *env, jstring js)
{
	const jchar *u;
	jsize n, i;
	char *out, *p;
	unsigned c;
	if (!js)
		return calloc(1, 1);
	n = (*env)->GetStringLength(env, js);
	if (!(out = malloc(n * 3 + 1)))
		return NULL;
	if (!(u = (*env)->GetStringChars(env, js, NULL))) {
		*out = 0;
		return out;
	}
	for (p = out, i = 0; i < n; i++) {
		c = u[i];
		if (c >= 0xD800 && c < 0xDC00 && i + 1 < n && u[i + 1] >= 0xDC00 && u[i + 1] < 0xE000)
			c = 0x10000 + ((c - 0xD800) << 10) + (u[++i] - 0xDC00);
		else if (!c || (c >= 0xD800 && c < 0xE000))
			c = 0xFFFD;
		if (c < 0x80) {
			*p++ = c;
		} else if (c < 0x800) {
			*p++ = 0xC0 | c >> 6;
			*p++ = 0x80 | (c & 0x3F);
		} else if (c < 0x10000) {
			*p++ = 0xE0 | c >> 12;
			*p++ = 0x80 | (c >> 6 & 0x3F);
			*p++ = 0x80 | (c & 0x3F);
		} else {
			*p++ = 0xF0 | c >> 18;
			*p++ = 0x80 | (c >> 12 & 0x3F);
			*p++ = 0x80 | (c >> 6 & 0x3F);
			*p++ = 0x80 | (c & 0x3F);
		}
	}
	*p = 0;
	(*env)->ReleaseStringChars(env, js, u);
	return out;
}

/* UTF-16 index of byte offset pos in s. */
static int utf16_pos(const char *s, int pos)
{
	int i, n = 0;
	for (i = 0; i < pos && s[i]; i++)
		if ((s[i] & 0xC0) != 0x80)
			n += (unsigned char)s[i] >= 0xF0 ? 2 : 1;
	return n;
}

/* UTF-8 to a Java string; frees s. */
static jstring jstr(JNIEnv *env, char *s)
{
	size_t n = s ? strlen(s) : 0, i = 0;
	jchar *u = malloc((n + 1) * sizeof *u), empty = 0;
	jsize k = 0;
	unsigned c;
	jstring r;
	while (u && i < n) {
		c = (unsigned char)s[i++];
		if (c >= 0xC0) {
			int more = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : 1;
			c &= 0x3F >> more;
			while (more-- && i < n)
				c = c << 6 | (s[i++] & 0x3F);
		}
		if (c >= 0x10000) {
			u[k++] = 0xD800 + ((c - 0x10000) >> 10);
			c = 0xDC00 + ((c - 0x10000) & 0x3FF);
		}
		u[k++] = c;
	}
	r = (*env)->NewString(env, u ? u : &empty, k);
	free(u);
	free(s);
	return r;
}

static void set_long(JNIEnv *env, jobject o, jlong v)
{
	jfieldID f;
	if (o && (f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), "pointer", "J")))
		(*env)->SetLongField(env, o, f, v);
}

static void append(JNIEnv *env, jobject sb, char *s)
{
	jmethodID m;
	jstring js = jstr(env, s);
	if (sb && (m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, sb), "append",
	                                   "(Ljava/lang/String;)Ljava/lang/StringBuilder;")))
		(*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, sb, m, js));
	(*env)->DeleteLocalRef(env, js);
}

static EngFmt spec(int style, int prec, int dec, int frac, int feetin, int real, int integer,
                   int cplx, int length, int area, int volume)
{
	EngFmt f = { style, prec, dec, frac, feetin, real, integer, cplx, length, area, volume, 0, 1 };
	return f;
}

/* Reads text (in a table context also table text) and formats it by f;
 * the text itself if it does not read. */
static jstring reprint(JNIEnv *env, jstring text, EngFmt f)
{
	char *s = utf8(env, text);
	Value v;
	enter();
	if (!s || (eng_read(s, &v) && (f.truncate || eng_read_table(s, 0, &v))))
		return jstr(env, s);
	free(s);
	s = eng_format(&v, &f);
	v_free(&v);
	return jstr(env, s);
}

JFN(void, Initialize)(JNIEnv *env, jobject self)
{
	c_locale = newlocale(LC_ALL_MASK, "C", (locale_t)0);
	enter();
	eng_init();
	srandom((unsigned)time(NULL));
}

JFN(void, SetSettings)(JNIEnv *env, jobject self, jboolean degrees, jboolean status, jboolean implicit)
{
	eng_set.degrees = degrees;
	eng_set.implicit_mul = implicit;
}

JFN(void, RestoreSettings)(JNIEnv *env, jobject self)
{
	eng_restore();
}

JFN(jstring, ExprErrMsg)(JNIEnv *env, jobject self, jint code)
{
	return (*env)->NewStringUTF(env, eng_errmsg(code));
}

/* Standard mode: compiles the expression; its only variable is "last". */
JFN(jint, ExprCompile)(JNIEnv *env, jobject self, jstring text, jobject exprPtr, jobject varPtr, jobject posPtr)
{
	EngErr err;
	int i, code;
	enter();
	eng_free(g_expr);
	free(g_src);
	g_expr = NULL;
	if (!(g_src = utf8(env, text)))
		return E_NOMEM;
	code = eng_parse(g_src, &g_expr, &err);
	for (i = 0; !code && i < eng_var_count(g_expr); i++)
		if (strcmp(eng_var_name(g_expr, i), "last")) {
			code = E_UNKNOWN;
			err.pos = eng_var_pos(g_expr, i);
			eng_free(g_expr);
			g_expr = NULL;
		}
	if (code) {
		set_long(env, posPtr, utf16_pos(g_src, err.pos));
		return code;
	}
	set_long(env, exprPtr, (jlong)(intptr_t)g_expr);
	set_long(env, varPtr, (jlong)(intptr_t)g_expr);
	return 0;
}

JFN(jlong, ExprFindVar)(JNIEnv *env, jobject self, jlong vars, jstring name)
{
	char *s;
	int i, found = 0;
	if (!g_expr || vars != (jlong)(intptr_t)g_expr || !(s = utf8(env, name)))
		return 0;
	for (i = 0; i < eng_var_count(g_expr); i++)
		found |= !strcmp(eng_var_name(g_expr, i), s);
	free(s);
	return found ? (jlong)(intptr_t)&g_last : 0;
}

JFN(void, SetVariableValue)(JNIEnv *env, jobject self, jlong var, jstring value)
{
	char *s;
	if (var != (jlong)(intptr_t)&g_last || !(s = utf8(env, value)))
		return;
	enter();
	v_free(&g_last);
	g_last_err = eng_read(s, &g_last);
	free(s);
}

static int lookup_last(void *ud, const char *name, Value *out)
{
	if (strcmp(name, "last"))
		return E_UNKNOWN;
	return g_last_err ? g_last_err : v_copy(out, &g_last);
}

JFN(jint, ExprValue)(JNIEnv *env, jobject self, jlong expr, jlong vars, jobject result, jobject posPtr)
{
	EngErr err;
	Value v;
	jfieldID f;
	if (!g_expr || expr != (jlong)(intptr_t)g_expr)
		return E_SYNTAX;
	enter();
	if (eng_eval(g_expr, lookup_last, NULL, &v, &err)) {
		set_long(env, posPtr, utf16_pos(g_src, err.pos));
		return err.code;
	}
	f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, result), "printedResult", "Ljava/lang/String;");
	if (f)
		(*env)->SetObjectField(env, result, f, jstr(env, eng_print(&v)));
	v_free(&v);
	return 0;
}

/* Splits s into exactly n lines; 0 if the count differs. */
static int split(char *s, char **line, int n)
{
	int k = 0;
	if (!s)
		return 0;
	if (n)
		line[k++] = s;
	for (; *s; s++)
		if (*s == '\n') {
			if (k == n)
				return 0;
			*s = 0;
			line[k++] = s + 1;
		}
	return k == n;
}

/* RPN: applies an operator or function to the top n stack entries. */
JFN(jint, ExecuteRPN)(JNIEnv *env, jobject self, jstring shownStack, jstring fullStack,
                      jobject fullOut, jobject shownOut, jboolean isOp, jint code, jint n,
                      jint style, jint prec, jint dec, jint frac, jint feetin, jint real,
                      jint integer, jint cplx, jint length, jint area, jint volume)
{
	char *full = utf8(env, fullStack), *shown = utf8(env, shownStack), *fl[4], *sl[4];
	int okf = split(full, fl, n), oks = split(shown, sl, n), i = 0, e = 0;
	Value arg[4], res;
	const EngFunc *f = NULL;
	EngFmt fmt = spec(style, prec, dec, frac, feetin, real, integer, cplx, length, area, volume);
	enter();
	if (n < 0 || n > 4 || (!okf && !oks))
		e = E_ARGS;
	else if (!isOp && code >= 196 && code <= 200)
		e = E_NOTAVAIL;
	else if (!isOp && !(f = eng_func_by_id(code)))
		e = E_NOTAVAIL;
	else if (f && (n < f->min || n > f->max))
		e = E_ARGS;
	while (!e && i < n) {
		e = okf ? eng_read(fl[i], &arg[i]) : E_SYNTAX;
		if (e && oks)
			e = eng_read(sl[i], &arg[i]);
		if (!e)
			i++;
	}
	if (!e) {
		if (f)
			e = eng_call(f, arg, n, &res);
		else if (code == OP_DONE && n == 1)
			e = v_copy(&res, &arg[0]);
		else
			e = n == 1 ? eng_unop(code, &arg[0], &res) : n == 2 ? eng_binop(code, &arg[0], &arg[1], &res) : E_ARGS;
	}
	while (i > 0)
		v_free(&arg[--i]);
	free(full);
	free(shown);
	if (e)
		return e;
	append(env, fullOut, eng_print(&res));
	append(env, shownOut, eng_format(&res, &fmt));
	v_free(&res);
	return 0;
}

/* Template number dialog: value of expr as full-precision text. */
JFN(jstring, Compute)(JNIEnv *env, jobject self, jstring expr, jint mode, jint flags)
{
	char *s = utf8(env, expr), *out;
	EngErr err;
	Value v;
	Buf b = { 0 };
	enter();
	eng_set = eng_orig;
	eng_set.complex_ok = mode == 300;
	if (!s || eng_evaluate(s, NULL, NULL, &v, &err)) {
		buf_puts(&b, "Error: ");
		buf_puts(&b, eng_errmsg(s ? err.code : E_NOMEM));
		out = buf_take(&b);
	} else {
		if (mode != 200 && mode != 500)
			v.hint = H_NONE;
		out = eng_print(&v);
		v_free(&v);
	}
	eng_restore();
	free(s);
	return jstr(env, out);
}

JFN(jstring, Format)(JNIEnv *env, jobject self, jstring value, jint mode, jint prec)
{
	return reprint(env, value, spec(mode, prec, prec, -1, -1, -1, -1, -1, -1, -1, -1));
}

JFN(jstring, ReprintValue)(JNIEnv *env, jobject self, jstring value, jint style, jint prec,
                           jint dec, jint frac, jint feetin, jint real, jint integer, jint cplx,
                           jint length, jint area, jint volume, jboolean narrow, jboolean truncate)
{
	EngFmt f = spec(style, prec, dec, frac, feetin, real, integer, cplx, length, area, volume);
	f.narrow = narrow;
	f.truncate = truncate;
	return reprint(env, value, f);
}

/* Template natives (solve.c). */
JFN(jstring, GetVars)(JNIEnv *env, jobject self, jstring expr)
{
	char *s = utf8(env, expr), *out;
	enter();
	out = eng_vars_text(s ? s : "");
	free(s);
	return jstr(env, out);
}

JFN(jstring, Solve)(JNIEnv *env, jobject self, jstring input, jint trig, jint cal, jboolean units)
{
	char *s = utf8(env, input), *out;
	enter();
	out = s ? eng_solve_text(s, trig, cal, units) : NULL;
	free(s);
	return out ? jstr(env, out) : (*env)->NewStringUTF(env, "Error: Out of memory");
}

JFN(jstring, ParseUserTable)(JNIEnv *env, jobject self, jstring text, jint nc)
{
	char *s = utf8(env, text), *out;
	enter();
	out = s ? eng_table_text(s, nc) : NULL;
	free(s);
	return out ? jstr(env, out) : (*env)->NewStringUTF(env, "Error: Out of memory");
}
