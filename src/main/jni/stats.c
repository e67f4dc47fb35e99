/* stats.c - statistics keypad: one- and two-variable statistics,
 * regressions, expected values and random tables. Data is a list or a
 * column of a matrix (see data() and pairs()). Ids are FuncId ordinals. */
#include <math.h>
#include <stdlib.h>
#include "engine.h"

enum {
	COUNT = 114, MEAN, STDDEV, STDDEVP, VAR, VARP, MEDIAN, QUART1, QUART3, SUMX, SUMX2,
	MINX = 126, MAXX, RANGEX, SUMXY = 143, REGCOEF, REGDET, REGA, REGB, PREDX = 152,
	PREDY, EXPREG = 156, LINREG, LNREG, PWRREG = 160, QUADREG = 164, SINREG = 166,
	RANDT = 169, RANDTINT, EXPVAL = 255, VARS, STDDEVS, RANDSET, RANDNORM
};

static int is_arr(const Value *v)
{
	return v->kind == V_LIST || v->kind == V_MAT;
}

/* Column col (0-based) of a list or matrix as reals; a frequency column
 * fcol >= 0 repeats each value. *x is malloc'd. */
static int column(const Value *m, int col, int fcol, double **x, int *cnt)
{
	int list = m->kind == V_LIST, rows = list ? m->cols : m->rows, cols = list ? 1 : m->cols;
	int i, k, n = 0, j;
	const Value *v, *f;
	double total = 0;
	if (!is_arr(m))
		return E_TYPE;
	if (col >= cols || fcol >= cols)
		return E_DOMAIN;
	for (i = 0; i < rows; i++) {
		v = &m->item[i * cols + col];
		f = fcol < 0 ? v : &m->item[i * cols + fcol];
		if (v->kind != V_REAL || f->kind != V_REAL || v->dim || f->dim)
			return E_TYPE;
		if (f != v && (f->re < 0 || f->re != floor(f->re)))
			return E_DOMAIN;
		total += f != v ? f->re : 1;
	}
	if (total > 1e6)
		return E_DOMAIN;
	if (!(*x = malloc((total ? total : 1) * sizeof **x)))
		return E_NOMEM;
	for (i = 0; i < rows; i++) {
		v = &m->item[i * cols + col];
		k = fcol < 0 ? 1 : (int)m->item[i * cols + fcol].re;
		for (j = 0; j < k; j++)
			(*x)[n++] = v->re;
	}
	*cnt = n;
	return 0;
}

static int index_arg(const Value *v, int *out)
{
	if (v->kind != V_REAL || v->dim)
		return E_TYPE;
	if (v->re != floor(v->re) || v->re < 0 || v->re > 1000)
		return E_DOMAIN;
	*out = (int)v->re - 1;
	return 0;
}

/* data[; col[; freqCol]]: col 1 by default, freqCol 0 for none. */
static int data(const Value *a, int n, double **x, int *cnt)
{
	int col = 0, f = -1, e;
	if ((n > 1 && (e = index_arg(&a[1], &col))) || (n > 2 && (e = index_arg(&a[2], &f))))
		return e;
	return col < 0 ? E_DOMAIN : column(a, col, f, x, cnt);
}

/* (xs; ys) as two lists or columns, or (table[; xcol[; ycol]]) with
 * columns 1 and 2 by default. */
static int pairs(const Value *a, int n, double **x, double **y, int *cnt)
{
	int xc = 0, yc = 1, e, k;
	if (n == 2 && is_arr(&a[1])) {
		if ((e = column(&a[0], 0, -1, x, cnt)))
			return e;
		e = column(&a[1], 0, -1, y, &k);
	} else {
		if ((n > 1 && (e = index_arg(&a[1], &xc))) || (n > 2 && (e = index_arg(&a[2], &yc))))
			return e;
		if (xc < 0 || yc < 0)
			return E_DOMAIN;
		if ((e = column(a, xc, -1, x, cnt)))
			return e;
		e = column(a, yc, -1, y, &k);
	}
	if (e) {
		free(*x);
		return e;
	}
	if (k != *cnt) {
		free(*x);
		free(*y);
		return E_TYPE;
	}
	return 0;
}

static int cmp(const void *p, const void *q)
{
	double a = *(const double *)p, b = *(const double *)q;
	return a < b ? -1 : a > b;
}

static double median(const double *x, int n)
{
	return n % 2 ? x[n / 2] : (x[n / 2 - 1] + x[n / 2]) / 2;
}

static double sum(const double *x, int n)
{
	double s = 0;
	while (n > 0)
		s += x[--n];
	return s;
}

/* One variable: count mean stdDev ... range, over data(). */
static int f_onevar(EngCtx *c, Value *r, Value *a, int n)
{
	int id = eng_ctx_func(c)->id, k, i, e;
	double *x, m, s = 0, y;
	if ((e = data(a, n, &x, &k)))
		return e;
	if (k < (id == COUNT || id == SUMX || id == SUMX2 ? 0 : id == STDDEV || id == VAR ? 2 : 1)) {
		free(x);
		return E_DOMAIN;
	}
	qsort(x, k, sizeof *x, cmp);
	m = k ? sum(x, k) / k : 0;
	for (i = 0; i < k; i++)
		s += id == SUMX2 ? x[i] * x[i] : (x[i] - m) * (x[i] - m);
	switch (id) {
	case COUNT: y = k; break;
	case MEAN: y = m; break;
	case SUMX: y = sum(x, k); break;
	case SUMX2: y = s; break;
	case STDDEV: y = sqrt(s / (k - 1)); break;
	case VAR: y = s / (k - 1); break;
	case STDDEVP: y = sqrt(s / k); break;
	case VARP: y = s / k; break;
	case MEDIAN: y = median(x, k); break;
	case QUART1: y = k > 1 ? median(x, k / 2) : x[0]; break;
	case QUART3: y = k > 1 ? median(x + (k + 1) / 2, k / 2) : x[0]; break;
	case MINX: y = x[0]; break;
	case MAXX: y = x[k - 1]; break;
	default: y = x[k - 1] - x[0]; break;
	}
	free(x);
	*r = v_real(y);
	return 0;
}

/* Least squares fit of y = p[0] + p[1] f1(x) + ... over m functions. */
static int lsq(const double *x, const double *y, int n, int m, double (*f)(int, double, double),
               double w, double *p)
{
	double a[4][5] = { { 0 } }, t;
	int i, j, k, q;
	for (k = 0; k < n; k++)
		for (i = 0; i < m; i++) {
			for (j = 0; j < m; j++)
				a[i][j] += f(i, x[k], w) * f(j, x[k], w);
			a[i][m] += f(i, x[k], w) * y[k];
		}
	for (i = 0; i < m; i++) {
		for (q = i, k = i + 1; k < m; k++)
			if (fabs(a[k][i]) > fabs(a[q][i]))
				q = k;
		for (j = 0; j <= m; j++)
			t = a[i][j], a[i][j] = a[q][j], a[q][j] = t;
		if (fabs(a[i][i]) < 1e-300)
			return E_DOMAIN;
		for (k = 0; k < m; k++)
			if (k != i)
				for (t = a[k][i] / a[i][i], j = i; j <= m; j++)
					a[k][j] -= t * a[i][j];
	}
	for (i = 0; i < m; i++)
		p[i] = a[i][m] / a[i][i];
	return 0;
}

/* Basis functions: powers of x, or 1, sin(wx), cos(wx) for the sine fit. */
static double power(int i, double x, double w)
{
	return pow(x, i);
}

static double wave(int i, double x, double w)
{
	return i == 0 ? 1 : i == 1 ? sin(w * x) : cos(w * x);
}

/* Squared error of the best sine of frequency w. */
static double sine_err(const double *x, const double *y, int n, double w, double *p)
{
	double s = 0, d;
	int k;
	if (lsq(x, y, n, 3, wave, w, p))
		return INFINITY;
	for (k = 0; k < n; k++) {
		d = p[0] + p[1] * sin(w * x[k]) + p[2] * cos(w * x[k]) - y[k];
		s += d * d;
	}
	return s;
}

/* y = a sin(b x + c) + d: the best frequency on a grid, then golden
 * section; b and c in the angle mode. */
static int sine_fit(const double *x, const double *y, int n, double *out)
{
	double lo = INFINITY, hi = -INFINITY, top, best = INFINITY, bw = 0, w, e;
	double p[3], g = (sqrt(5) - 1) / 2, u, v, eu, ev;
	int i;
	if (n < 4)
		return E_DOMAIN;
	for (i = 0; i < n; i++) {
		lo = fmin(lo, x[i]);
		hi = fmax(hi, x[i]);
	}
	if (hi <= lo)
		return E_DOMAIN;
	/* from half a period over the range up to two samples a period */
	top = M_PI * (n - 1) / (hi - lo);
	for (i = 0; i <= 2000; i++) {
		w = M_PI / (hi - lo) + i * top / 2000;
		if ((e = sine_err(x, y, n, w, p)) < best)
			best = e, bw = w;
	}
	lo = bw - top / 2000;
	hi = bw + top / 2000;
	for (i = 0; i < 100; i++) {
		u = hi - g * (hi - lo);
		v = lo + g * (hi - lo);
		eu = sine_err(x, y, n, u, p);
		ev = sine_err(x, y, n, v, p);
		if (eu < ev)
			hi = v;
		else
			lo = u;
	}
	w = (lo + hi) / 2;
	sine_err(x, y, n, w, p);
	out[0] = hypot(p[1], p[2]);
	out[1] = eng_from_rad(w);
	out[2] = eng_from_rad(atan2(p[2], p[1]));
	out[3] = p[0];
	return 0;
}

/* Two variables, linear: sumXY regCoef regDet regA regB predX predY; and
 * the regressions, which give their coefficients as a list. */
static int f_twovar(EngCtx *c, Value *r, Value *a, int n)
{
	int id = eng_ctx_func(c)->id, k, i, e = 0, m = 2, pred = id == PREDX || id == PREDY;
	double *x, *y, p[4], sx, sy, sxx = 0, syy = 0, sxy = 0, v = pred ? a[n - 1].re : 0;
	if (pred && (a[n - 1].kind != V_REAL || a[n - 1].dim))
		return E_TYPE;
	if ((e = pairs(a, n - pred, &x, &y, &k)))
		return e;
	for (i = 0; i < k && !e; i++) {
		if ((id == LNREG || id == PWRREG) && x[i] <= 0)
			e = E_DOMAIN;
		if ((id == EXPREG || id == PWRREG) && y[i] <= 0)
			e = E_DOMAIN;
		if (id == LNREG || id == PWRREG)
			x[i] = log(x[i]);
		if (id == EXPREG || id == PWRREG)
			y[i] = log(y[i]);
	}
	if (!e && k < 2 * (id != SUMXY))
		e = E_DOMAIN;
	if (!e && id == SINREG) {
		e = sine_fit(x, y, k, p);
		m = 4;
	} else if (!e && id == QUADREG) {
		e = k < 3 ? E_DOMAIN : lsq(x, y, k, 3, power, 0, p);
		m = 3;
	} else if (!e) {
		sx = sum(x, k) / k;
		sy = sum(y, k) / k;
		for (i = 0; i < k; i++) {
			sxx += (x[i] - sx) * (x[i] - sx);
			syy += (y[i] - sy) * (y[i] - sy);
			sxy += (x[i] - sx) * (y[i] - sy);
		}
		if (id == SUMXY)
			for (sxy = 0, i = 0; i < k; i++)
				sxy += x[i] * y[i];
		else if (sxx == 0 || ((id == REGCOEF || id == REGDET) && syy == 0))
			e = E_DIV0;
		p[1] = sxx ? sxy / sxx : 0;
		p[0] = sy - p[1] * sx;
		if (id == EXPREG || id == PWRREG)
			p[0] = exp(p[0]);
	}
	free(x);
	free(y);
	if (e)
		return e;
	switch (id) {
	case SUMXY: *r = v_real(sxy); return 0;
	case REGCOEF: *r = v_real(sxy / sqrt(sxx * syy)); return 0;
	case REGDET: *r = v_real(sxy * sxy / (sxx * syy)); return 0;
	case REGA: case REGB: *r = v_real(p[id - REGA]); return 0;
	case PREDY: *r = v_real(p[0] + p[1] * v); return 0;
	case PREDX:
		if (p[1] == 0)
			return E_DIV0;
		*r = v_real((v - p[0]) / p[1]);
		return 0;
	}
	if ((e = v_array(r, V_LIST, 1, m)))
		return e;
	for (i = 0; i < m; i++)
		r->item[i] = v_real(p[i]);
	return 0;
}

/* expVal, varS, stdDevS of values weighted by probabilities or counts. */
static int f_dist(EngCtx *c, Value *r, Value *a, int n)
{
	int id = eng_ctx_func(c)->id, k, i, e = 0;
	double *x, *p, w = 0, m = 0, s = 0;
	if ((e = pairs(a, n, &x, &p, &k)))
		return e;
	for (i = 0; i < k; i++) {
		if (p[i] < 0)
			e = E_DOMAIN;
		w += p[i];
		m += x[i] * p[i];
	}
	m /= w;
	for (i = 0; i < k; i++)
		s += p[i] * (x[i] - m) * (x[i] - m);
	free(x);
	free(p);
	if (!e && w <= 0)
		e = E_DOMAIN;
	*r = v_real(id == EXPVAL ? m : id == VARS ? s / w : sqrt(s / w));
	return e;
}

static double uniform(void)
{
	return random() / 2147483648.0;
}

/* randT(rows;cols), randTInt(rows;cols;lo;hi), randSet(n;lo;hi) distinct
 * integers, randNorm(mean;sd). */
static int f_random(EngCtx *c, Value *r, Value *a, int n)
{
	int id = eng_ctx_func(c)->id, rows = 1, cols, i, j, e, ints = id != RANDT;
	double lo = ceil(fmin(a[n - 2].re, a[n - 1].re)), hi = floor(fmax(a[n - 2].re, a[n - 1].re)), t;
	for (i = 0; i < n; i++)
		if (a[i].kind != V_REAL || a[i].dim)
			return E_TYPE;
	if (id == RANDNORM) {
		if (a[1].re < 0)
			return E_DOMAIN;
		*r = v_real(a[0].re + a[1].re * sqrt(-2 * log(1 - uniform())) * cos(2 * M_PI * uniform()));
		return 0;
	}
	if (a[0].re != floor(a[0].re) || a[0].re < 1 || a[0].re > 1000 || (id != RANDSET && (a[1].re != floor(a[1].re) || a[1].re < 1 || a[1].re > 1000)))
		return E_DOMAIN;
	cols = (int)a[id != RANDSET].re;
	if (id != RANDSET)
		rows = (int)a[0].re;
	if (ints && (lo > hi || (id == RANDSET && hi - lo + 1 < cols)))
		return E_DOMAIN;
	if ((e = v_array(r, id == RANDSET ? V_LIST : V_MAT, rows, cols)))
		return e;
	for (i = 0; i < rows * cols; i++) {
		/* Floyd's sampling keeps randSet's items distinct */
		t = ints ? floor(uniform() * (id == RANDSET ? hi - cols + i - lo + 2 : hi - lo + 1)) + lo : uniform();
		for (j = 0; id == RANDSET && j < i; j++)
			if (r->item[j].re == t) {
				t = hi - cols + i + 1;
				break;
			}
		r->item[i] = v_real(t);
	}
	/* Floyd's order is not random: shuffle */
	for (i = cols - 1; id == RANDSET && i > 0; i--) {
		j = (int)(uniform() * (i + 1));
		t = r->item[i].re;
		r->item[i].re = r->item[j].re;
		r->item[j].re = t;
	}
	return 0;
}

#define S F_STRUCT

static const EngFunc funcs[] = {
	{ "count", COUNT, 1, 3, S, f_onevar },
	{ "mean", MEAN, 1, 3, S, f_onevar },
	{ "stdDev", STDDEV, 1, 3, S, f_onevar },
	{ "stdDevP", STDDEVP, 1, 3, S, f_onevar },
	{ "var", VAR, 1, 3, S, f_onevar },
	{ "varP", VARP, 1, 3, S, f_onevar },
	{ "median", MEDIAN, 1, 3, S, f_onevar },
	{ "quartile1", QUART1, 1, 3, S, f_onevar },
	{ "quartile3", QUART3, 1, 3, S, f_onevar },
	{ "sumCol", SUMX, 1, 3, S, f_onevar },
	{ "sumCol2", SUMX2, 1, 3, S, f_onevar },
	{ "minCol", MINX, 1, 3, S, f_onevar },
	{ "maxCol", MAXX, 1, 3, S, f_onevar },
	{ "range", RANGEX, 1, 3, S, f_onevar },
	{ "sumXY", SUMXY, 1, 3, S, f_twovar },
	{ "regCoef", REGCOEF, 1, 3, S, f_twovar },
	{ "regDet", REGDET, 1, 3, S, f_twovar },
	{ "regA", REGA, 1, 3, S, f_twovar },
	{ "regB", REGB, 1, 3, S, f_twovar },
	{ "predX", PREDX, 2, 4, S, f_twovar },
	{ "predY", PREDY, 2, 4, S, f_twovar },
	{ "expReg", EXPREG, 1, 3, S, f_twovar },
	{ "linReg", LINREG, 1, 3, S, f_twovar },
	{ "lnReg", LNREG, 1, 3, S, f_twovar },
	{ "pwrReg", PWRREG, 1, 3, S, f_twovar },
	{ "quadReg", QUADREG, 1, 3, S, f_twovar },
	{ "sinReg", SINREG, 1, 3, S, f_twovar },
	{ "randT", RANDT, 2, 2, S, f_random },
	{ "randTInt", RANDTINT, 4, 4, S, f_random },
	{ "expVal", EXPVAL, 1, 3, S, f_dist },
	{ "varS", VARS, 1, 3, S, f_dist },
	{ "stdDevS", STDDEVS, 1, 3, S, f_dist },
	{ "randSet", RANDSET, 3, 3, S, f_random },
	{ "randNorm", RANDNORM, 2, 2, S, f_random },
	{ NULL, 0, 0, 0, 0, NULL }
};

const EngModule eng_stats_module = { funcs, NULL, NULL, NULL };
