/* value.c - value constructors, text buffers, settings and error texts. */
#include <stdlib.h>
#include <string.h>
#include "engine.h"

EngSettings eng_set, eng_orig;

void eng_init(void)
{
	eng_orig.degrees = 1;
	eng_orig.implicit_mul = 1;
	eng_orig.complex_ok = 0;
	eng_set = eng_orig;
}

void eng_restore(void)
{
	eng_set = eng_orig;
}

const char *eng_errmsg(int code)
{
	static const char *const msg[E_COUNT] = {
		"No error", "Syntax error", "Missing parenthesis", "Division by zero",
		"Domain error: argument out of range", "Unknown name",
		"Wrong number of arguments", "Units do not match",
		"Wrong type of value", "Number too large", "Not available here",
		"Out of memory"
	};
	return code >= 0 && code < E_COUNT ? msg[code] : "Error";
}

Value v_real(double x)
{
	Value v;
	memset(&v, 0, sizeof v);
	v.re = x;
	return v;
}

Value v_cplx(double re, double im)
{
	Value v = v_real(re);
	v.kind = V_CPLX;
	v.im = im;
	return v;
}

Value v_date(double days)
{
	Value v = v_real(days);
	v.kind = V_DATE;
	return v;
}

int v_str(Value *v, const char *s, size_t len)
{
	*v = v_real(0);
	if (!(v->str = malloc(len + 1)))
		return E_NOMEM;
	memcpy(v->str, s, len);
	v->str[len] = 0;
	v->kind = V_STR;
	return 0;
}

int v_array(Value *v, int kind, int rows, int cols)
{
	int i, n = rows * cols;
	*v = v_real(0);
	if (!(v->item = malloc((n ? n : 1) * sizeof(Value))))
		return E_NOMEM;
	for (i = 0; i < n; i++)
		v->item[i] = v_real(0);
	v->kind = kind;
	v->rows = rows;
	v->cols = cols;
	return 0;
}

int v_copy(Value *dst, const Value *src)
{
	int i, e;
	if (src->kind == V_STR) {
		if ((e = v_str(dst, src->str, strlen(src->str))))
			return e;
	} else if (src->kind == V_LIST || src->kind == V_MAT) {
		if ((e = v_array(dst, src->kind, src->rows, src->cols)))
			return e;
		for (i = 0; i < src->rows * src->cols; i++)
			if ((e = v_copy(&dst->item[i], &src->item[i]))) {
				v_free(dst);
				return e;
			}
	} else {
		*dst = *src;
		return 0;
	}
	dst->hint = src->hint;
	dst->radix = src->radix;
	return 0;
}

void v_free(Value *v)
{
	int i;
	if (v->item)
		for (i = 0; i < v->rows * v->cols; i++)
			v_free(&v->item[i]);
	free(v->item);
	free(v->str);
	*v = v_real(0);
}

int v_is_num(const Value *v)
{
	return v->kind == V_REAL || v->kind == V_CPLX;
}

void buf_add(Buf *b, const char *s, size_t n)
{
	if (b->n + n + 1 > b->cap) {
		size_t cap = (b->n + n + 1) * 2;
		char *p = realloc(b->s, cap);
		if (!p) {
			b->oom = 1;
			return;
		}
		b->s = p;
		b->cap = cap;
	}
	memcpy(b->s + b->n, s, n);
	b->n += n;
	b->s[b->n] = 0;
}

void buf_puts(Buf *b, const char *s)
{
	buf_add(b, s, strlen(s));
}

char *buf_take(Buf *b)
{
	char *s = b->s;
	if (!s || b->oom) {
		free(s);
		s = calloc(1, 1);
	}
	memset(b, 0, sizeof *b);
	return s;
}
