/* print.c - values to text: full precision (engine-readable) and display
 * formats driven by EngFmt. */
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "engine.h"

#define FULL 0 /* dec code for round-trip precision */

static const char FSLASH[] = "\xE2\x81\x84";

static int pick(int v, int lo, int hi, int def)
{
	return v >= lo && v <= hi ? v : def;
}

void eng_fmt_fix(EngFmt *f)
{
	f->style = pick(f->style, 100, 700, 100);
	f->dec = pick(f->dec >= 0 ? f->dec : f->prec, 1, 12, 1);
	f->frac = pick(f->frac, 1, 12, 1);
	f->feetin = pick(f->feetin, 1, 8, 1);
	f->real = pick(f->real, 0, 1, 0);
	f->integer = pick(f->integer, 1, 4, 3);
	f->cplx = pick(f->cplx, 1, 3, 1);
	f->length = pick(f->length, 1, 3, 2);
	f->area = pick(f->area, 1, 3, 3);
	f->volume = pick(f->volume, 1, 3, 3);
}

/* Appends C-formatted number text t: trims zeros (trim), drops "-0",
 * groups integer digits (group) and writes the exponent as E<n>. */
static void tidy(Buf *b, const char *t, int trim, int group, int keep_e0)
{
	const char *e = strchr(t, 'e');
	char m[400], out[600];
	int n = e ? (int)(e - t) : (int)strlen(t), i, j = 0, start, digits, ex;
	memcpy(m, t, n);
	m[n] = 0;
	if (trim && strchr(m, '.')) {
		while (m[n - 1] == '0')
			m[--n] = 0;
		if (m[n - 1] == '.')
			m[--n] = 0;
	}
	start = m[0] == '-';
	if (start && !m[strspn(m + 1, "0.") + 1])
		start = 0, memmove(m, m + 1, n--);
	if (start)
		out[j++] = '-';
	digits = (int)strspn(m + start, "0123456789");
	for (i = start; i < n; i++) {
		out[j++] = m[i];
		if (group && i - start < digits - 1 && (digits - 1 - (i - start)) % 3 == 0)
			out[j++] = ',';
	}
	out[j] = 0;
	buf_puts(b, out);
	if (e && ((ex = atoi(e + 1)) || keep_e0)) {
		snprintf(out, sizeof out, "E%d", ex);
		buf_puts(b, out);
	}
}

/* Decimal text of x: dec FULL, 1 float or 2..12 places; sci 0 plain,
 * 1 scientific, 2 engineering. */
static void put_dec(Buf *b, double x, int dec, int sci, int group)
{
	char t[400];
	int places = dec - 2, i, ex;
	double m;
	if (sci == 2 && x != 0) {
		ex = (int)floor(log10(fabs(x)));
		ex -= ((ex % 3) + 3) % 3;
		for (i = 0; i < 2; i++) {
			m = x / pow(10, ex);
			snprintf(t, 380, places >= 0 ? "%.*f" : "%.*g", places >= 0 ? places : 15, m);
			if (fabs(atof(t)) < 1000)
				break;
			ex += 3;
		}
		snprintf(t + strlen(t), 20, "e%d", ex);
	} else if (sci == 1 || (places >= 0 && fabs(x) >= 1e15)) {
		snprintf(t, sizeof t, "%.*e", places >= 0 ? places : 14, x);
	} else if (places >= 0) {
		snprintf(t, sizeof t, "%.*f", places, x);
	} else {
		for (i = 15; i <= 17; i++) {
			snprintf(t, sizeof t, "%.*g", i, x);
			if (dec != FULL || strtod(t, NULL) == x)
				break;
		}
	}
	tidy(b, t, places < 0, group, sci);
}

static void put_int(Buf *b, double x, int group)
{
	char t[400];
	snprintf(t, sizeof t, "%.0f", x);
	tidy(b, t, 0, group, 0);
}

/* Best fraction n/d of 0 <= x < 1 with d <= maxd (continued fractions). */
static void approx(double x, double maxd, double *n, double *d)
{
	double h0 = 0, h1 = 1, k0 = 1, k1 = 0, h, k, a, f = x;
	int i;
	for (i = 0; i < 64; i++) {
		a = floor(f);
		h = a * h1 + h0;
		k = a * k1 + k0;
		if (k > maxd)
			break;
		h0 = h1, h1 = h, k0 = k1, k1 = k;
		if (f == a)
			break;
		f = 1 / (f - a);
	}
	*n = h1;
	*d = k1;
}

static double gcd(double a, double b)
{
	double t;
	while (b) {
		t = fmod(a, b);
		a = b;
		b = t;
	}
	return a;
}

/* Fraction of |x| by code (see EngFmt.frac; FULL: exact for reading back).
 * Gives the whole part w and n/d; 0 if x has no such fraction. */
static int fraction(double x, int code, double *w, double *n, double *d)
{
	static const double fixed[] = { 2, 4, 8, 16, 32, 64, 10, 100 };
	double v = fabs(x), f, g, tol = 1e-12 * fmax(1, v);
	int ex;
	*w = floor(v);
	f = v - *w;
	if (code >= 5) {
		*d = fixed[code - 5];
		*n = round(f * *d);
		g = gcd(*n, *d);
		*n /= g, *d /= g;
	} else {
		approx(f, code == FULL ? 1e6 : code == 1 ? 1e4 : code == 2 ? 9 : code == 3 ? 99 : 999, n, d);
		if (code <= 1 && fabs(*n / *d - f) > tol) {
			/* a binary fraction is exact: m / 2^k */
			f = frexp(f, &ex);
			if (code == 1 || 53 - ex > 62)
				return 0;
			*n = ldexp(f, 53);
			*d = ldexp(1, 53 - ex);
			g = gcd(*n, *d);
			*n /= g, *d /= g;
		}
	}
	if (*n == *d)
		*w += 1, *n = 0;
	return 1;
}

static void put_frac(Buf *b, double x, double w, double n, double d, int group)
{
	char t[120];
	if (x < 0 && (w || n))
		buf_puts(b, "-");
	if (w || !n)
		put_int(b, w, group);
	if (!n)
		return;
	if (w)
		buf_puts(b, "&");
	snprintf(t, sizeof t, "%.0f%s%.0f", n, FSLASH, d);
	buf_puts(b, t);
}

/* Integer in base 2, 8 or 16 with its suffix; bits > 0 shows negative
 * numbers in two's complement of that width. */
static void put_radix(Buf *b, double x, int radix, int bits)
{
	unsigned long long u = x < 0 ? (unsigned long long)(-x) : (unsigned long long)x;
	char t[80];
	int i = 79;
	if (x < 0 && bits) {
		u = -u;
		if (bits < 64)
			u &= (1ULL << bits) - 1;
	}
	t[i] = 0;
	do
		t[--i] = "0123456789ABCDEF"[u % radix];
	while (u /= radix);
	if (x < 0 && !bits)
		t[--i] = '-';
	buf_puts(b, t + i);
	buf_puts(b, radix == 2 ? "_b" : radix == 8 ? "_o" : "_h");
}

/* A dimensionless real: f NULL is full precision. */
static void put_real(Buf *b, const Value *v, double x, const EngFmt *f)
{
	double w, n, d;
	int style = f ? f->style : 100, group = f && !f->real, dec = f ? f->dec : FULL;
	if (style == 400)
		x = round(x), dec = 1;
	if ((v->radix == 2 || v->radix == 8 || v->radix == 16) && x == floor(x) && fabs(x) < 9e18)
		put_radix(b, x, v->radix, f ? 4 << f->integer : 0);
	else if (style >= 600)
		put_dec(b, x, dec, style == 600 ? 1 : 2, group);
	else if ((style == 200 || v->hint == H_FRAC) && x != floor(x)
	         && fabs(x) < 1e15 && fraction(x, f ? f->frac : FULL, &w, &n, &d))
		put_frac(b, x, w, n, d, group);
	else
		put_dec(b, x, dec, 0, group);
}

/* Length in inches by the length mode and feet-inch precision. */
static void put_length(Buf *b, const Value *v, const EngFmt *f)
{
	double x = fabs(v->re), den = 1, t, feet = 0, in, n, g, p;
	int ft = f->length == 2;
	if (f->length == 3) {
		put_dec(b, v->re / 12, f->dec, 0, !f->real);
		buf_puts(b, "'");
		return;
	}
	if (f->feetin <= 7) {
		den = 64 >> (f->feetin - 1);
		t = round(x * den);
		if (ft)
			feet = floor(t / (12 * den)), t -= feet * 12 * den;
		in = floor(t / den);
		n = t - in * den;
		g = gcd(n, den);
	} else {
		p = f->dec >= 2 ? pow(10, f->dec - 2) : 0;
		if (ft)
			feet = floor(x / 12);
		in = x - feet * 12;
		if (p)
			in = round(in * p) / p;
		if (ft && in >= 12)
			feet++, in -= 12;
		n = 0;
		g = 1;
	}
	if (v->re < 0 && (feet || in || n))
		buf_puts(b, "-");
	if (feet) {
		put_int(b, feet, !f->real);
		buf_puts(b, "'");
	}
	if (feet && !in && !n)
		return;
	if (f->feetin > 7)
		put_dec(b, in, f->dec, 0, !f->real);
	else
		put_frac(b, 1, in, n / g, den / g, !f->real);
	buf_puts(b, "\"");
}

/* Area or volume: the unit is chosen by the area/volume mode. */
static void put_measure(Buf *b, const Value *v, const EngFmt *f)
{
	int mode = v->dim == 2 ? f->area : f->volume;
	double k = v->dim == 2 ? 144 : 1728;
	int feet = mode == 3 || (mode == 2 && fabs(v->re) >= k);
	put_real(b, v, feet ? v->re / k : v->re, f);
	buf_puts(b, feet ? "ft" : "in");
	buf_puts(b, v->dim == 2 ? "\xC2\xB2" : "\xC2\xB3");
}

static void put_complex(Buf *b, const Value *v, const EngFmt *f)
{
	int polar = f ? f->cplx == 3 || (f->cplx == 1 && v->polar) : v->polar;
	int dec = f ? f->dec : FULL, group = f && !f->real;
	double a = atan2(v->im, v->re);
	buf_puts(b, "(");
	put_dec(b, polar ? hypot(v->re, v->im) : v->re, dec, 0, group);
	buf_puts(b, polar ? "@" : ";");
	if (polar)
		put_dec(b, f ? eng_from_rad(a) : a * (180 / M_PI), dec, 0, group);
	else
		put_dec(b, v->im, dec, 0, group);
	buf_puts(b, polar && !f ? "\xC2\xB0)" : ")");
}

static void put_date(Buf *b, double days)
{
	long a = (long)floor(days) + 2440588 + 32044, bb = (4 * a + 3) / 146097;
	long c = a - 146097 * bb / 4, d = (4 * c + 3) / 1461, e = c - 1461 * d / 4;
	long m = (5 * e + 2) / 153;
	char t[64];
	snprintf(t, sizeof t, "'%02ld/%02ld/%04ld'", m + 3 - 12 * (m / 10),
	         e - (153 * m + 2) / 5 + 1, 100 * bb + d - 4800 + m / 10);
	buf_puts(b, t);
}

void eng_put(Buf *b, const Value *v, const EngFmt *f)
{
	const EngModule *const *m;
	const char *s;
	int i;
	for (m = eng_modules; *m; m++)
		if ((*m)->print && (*m)->print(b, v, f) != E_DECLINE)
			return;
	switch (v->kind) {
	case V_REAL:
		if (!v->dim)
			put_real(b, v, v->re, f);
		else if (!f) {
			put_dec(b, v->re, FULL, 0, 0);
			buf_puts(b, v->dim == 1 ? "\"" : v->dim == 2 ? "in\xC2\xB2" : "in\xC2\xB3");
		} else if (v->dim == 1)
			put_length(b, v, f);
		else
			put_measure(b, v, f);
		break;
	case V_CPLX:
		put_complex(b, v, f);
		break;
	case V_STR:
		buf_puts(b, "\"");
		for (s = v->str; *s; s++) {
			buf_add(b, s, 1);
			if (*s == '"')
				buf_add(b, s, 1);
		}
		buf_puts(b, "\"");
		break;
	case V_DATE:
		put_date(b, v->re);
		break;
	default:
		if (f && !f->truncate) { /* table text: a list is one column */
			for (i = 0; i < v->rows * v->cols; i++) {
				buf_puts(b, !i ? "" : v->kind == V_LIST || i % v->cols == 0 ? "\n" : ";");
				eng_put(b, &v->item[i], f);
			}
			break;
		}
		buf_puts(b, v->kind == V_LIST ? "{" : "[");
		for (i = 0; i < v->rows * v->cols; i++) {
			if (i)
				buf_puts(b, v->kind == V_MAT && v->rows > 1 && i % v->cols == 0 ? "];[" : ";");
			else if (v->kind == V_MAT && v->rows > 1)
				buf_puts(b, "[");
			eng_put(b, &v->item[i], f);
		}
		buf_puts(b, v->kind == V_LIST ? "}" : v->rows > 1 ? "]]" : "]");
	}
}

char *eng_print(const Value *v)
{
	Buf b = { 0 };
	eng_put(&b, v, NULL);
	return buf_take(&b);
}

char *eng_format(const Value *v, const EngFmt *f)
{
	Buf b = { 0 };
	EngFmt g = *f;
	eng_fmt_fix(&g);
	eng_put(&b, v, &g);
	return buf_take(&b);
}
