/* calculus.c - calculus keypad: derivatives, integral, extrema and seq() of
 * an expression in one variable given as text, e.g. fnInt("x^2";x;0;3). The
 * variable argument is bound (F_BIND); other names keep their values.
 * Ids are FuncId ordinals. */
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "engine.h"

enum { SEQ = 183, FNINT = 191, NDERIV, NDERIV2, FMIN, FMAX };

typedef struct {
	EngCtx *c;
	EngExpr *e;
	const char *var;
	double x;
	int err, evals;
} Fn;

static int bind(void *ud, const char *name, Value *out)
{
	Fn *f = ud;
	if (strcmp(name, f->var))
		return eng_ctx_lookup(f->c, name, out);
	*out = v_real(f->x);
	return 0;
}

/* The expression's value at x; the first error stays in f->err. */
static int value_at(Fn *f, double x, Value *v)
{
	EngErr err;
	*v = v_real(0);
	if (!f->err && ++f->evals > 200000)
		f->err = E_OVERFLOW;
	f->x = x;
	if (!f->err)
		f->err = eng_eval(f->e, bind, f, v, &err);
	return f->err;
}

static double at(Fn *f, double x)
{
	Value v;
	if (!value_at(f, x, &v) && (v.kind != V_REAL || v.dim))
		f->err = E_TYPE;
	x = v.re;
	v_free(&v);
	return f->err ? 0 : x;
}

/* x to a multiple of step, then to 15 digits, so rounding noise does not show. */
static double clean(double x, double step)
{
	char t[32];
	if (step > 0)
		x = round(x / step) * step;
	snprintf(t, sizeof t, "%.15g", x);
	return strtod(t, NULL) + 0.0;
}

static double scale(double x, int digits)
{
	return x ? pow(10, floor(log10(fabs(x))) - digits) : 0;
}

/* Adaptive Simpson's rule; s is the estimate over [a, b]. */
static double simpson(Fn *f, double a, double b, double fa, double fm, double fb, double s,
                      double tol, int depth)
{
	double m = (a + b) / 2, fl = at(f, (a + m) / 2), fr = at(f, (m + b) / 2);
	double l = (m - a) / 6 * (fa + 4 * fl + fm), r = (b - m) / 6 * (fm + 4 * fr + fb);
	if (f->err || depth > 40 || (depth > 4 && fabs(l + r - s) <= 15 * tol))
		return l + r + (l + r - s) / 15;
	return simpson(f, a, m, fa, fl, fm, l, tol / 2, depth + 1) +
	       simpson(f, m, b, fm, fr, fb, r, tol / 2, depth + 1);
}

static int f_calc(EngCtx *c, Value *r, Value *arg, int n)
{
	int id = eng_ctx_func(c)->id, i, e, k;
	double a[3] = { 0, 0, 1 }, h, y = 0, lo, hi, u, w, s;
	Value text, name, v;
	EngErr err;
	Fn f = { c, NULL, NULL, 0, 0, 0 };
	if ((e = eng_arg(c, 0, &text)))
		return e;
	e = text.kind != V_STR ? E_TYPE : eng_parse(text.str, &f.e, &err);
	v_free(&text);
	if (e)
		return e;
	if (!(e = eng_arg(c, 1, &name)) && name.kind != V_STR)
		e = E_TYPE;
	f.var = name.str;
	for (i = 2; i < n && !e; i++) {
		if (!(e = eng_arg(c, i, &v)) && (v.kind != V_REAL || v.dim))
			e = E_TYPE;
		a[i - 2] = v.re;
		v_free(&v);
	}
	if (e)
		goto done;
	switch (id) {
	case NDERIV:
		/* central differences with one Richardson step */
		h = 1e-3 * fmax(1, fabs(a[0]));
		y = (4 * (at(&f, a[0] + h / 2) - at(&f, a[0] - h / 2)) / h
		     - (at(&f, a[0] + h) - at(&f, a[0] - h)) / (2 * h)) / 3;
		y = clean(y, scale(y, 11));
		break;
	case NDERIV2:
		h = 1e-2 * fmax(1, fabs(a[0]));
		u = at(&f, a[0]);
		y = (16 * (at(&f, a[0] + h / 2) - 2 * u + at(&f, a[0] - h / 2))
		     - (at(&f, a[0] + h) - 2 * u + at(&f, a[0] - h))) / (3 * h * h);
		y = clean(y, scale(y, 8));
		break;
	case FNINT:
		lo = at(&f, a[0]);
		hi = at(&f, a[1]);
		u = at(&f, (a[0] + a[1]) / 2);
		s = (a[1] - a[0]) / 6 * (lo + 4 * u + hi);
		y = simpson(&f, a[0], a[1], lo, u, hi, s, 1e-13 * fmax(1, fabs(s)), 0);
		y = clean(y, scale(y, 12));
		break;
	case FMIN:
	case FMAX:
		/* the best of 200 samples, then bisection on the sign of the slope */
		for (k = 0, i = 0; i <= 200; i++) {
			w = at(&f, a[0] + (a[1] - a[0]) * i / 200);
			if (!i || (id == FMAX ? w > y : w < y))
				y = w, k = i;
		}
		lo = a[0] + (a[1] - a[0]) * fmax(k - 1, 0) / 200;
		hi = a[0] + (a[1] - a[0]) * fmin(k + 1, 200) / 200;
		for (h = 1e-7 * (a[1] - a[0]), i = 0; i < 60; i++) {
			u = (lo + hi) / 2;
			if ((at(&f, u + h) > at(&f, u - h)) == (id == FMAX))
				lo = u;
			else
				hi = u;
		}
		y = k == 0 || k == 200 ? a[k ? 1 : 0] : clean((lo + hi) / 2, scale(a[1] - a[0], 9));
		break;
	case SEQ:
		h = (a[1] - a[0]) / a[2];
		if (!(h >= 0 && h < 100000)) {
			e = E_DOMAIN;
			break;
		}
		k = (int)floor(h + 1e-9) + 1;
		if ((e = v_array(r, V_LIST, 1, k)))
			break;
		for (i = 0; i < k && !e; i++)
			if (!(e = value_at(&f, clean(a[0] + i * a[2], 0), &r->item[i])) &&
			    (r->item[i].kind == V_LIST || r->item[i].kind == V_MAT))
				e = E_TYPE;
		goto done;
	}
	e = f.err;
	*r = v_real(y);
done:
	v_free(&name);
	eng_free(f.e);
	return e;
}

#define CALC (F_LAZY | F_BIND)

static const EngFunc funcs[] = {
	{ "seq", SEQ, 4, 5, CALC, f_calc },
	{ "fnInt", FNINT, 4, 4, CALC, f_calc },
	{ "nDeriv", NDERIV, 3, 3, CALC, f_calc },
	{ "nDeriv2", NDERIV2, 3, 3, CALC, f_calc },
	{ "fMin", FMIN, 4, 4, CALC, f_calc },
	{ "fMax", FMAX, 4, 4, CALC, f_calc },
	{ NULL, 0, 0, 0, 0, NULL }
};

const EngModule eng_calculus_module = { funcs, NULL, NULL, NULL };
