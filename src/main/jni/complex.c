/* complex.c - numbers keypad, complex part: parts, conjugate, display form,
 * complex(re;im) and polynomial roots. Ids are FuncId ordinals. */
#include <complex.h>
#include <math.h>
#include <stdlib.h>
#include "engine.h"

enum { REAL, IMAG, THETA = 3, MKRECT = 78, TORECT = 80, TOPOLAR, CONJ, POLY = 179 };

static int f_part(EngCtx *c, Value *r, Value *a, int n)
{
	int id = eng_ctx_func(c)->id;
	double t;
	switch (id) {
	case REAL: *r = v_real(a->re); break;
	case IMAG: *r = v_real(a->im); break;
	case THETA:
		t = eng_from_rad(atan2(a->im, a->re));
		*r = v_real(eng_set.degrees && fabs(t - nearbyint(t)) < 1e-9 ? nearbyint(t) : t);
		break;
	case MKRECT:
		*r = v_cplx(a[0].re, a[1].re);
		break;
	default:
		*r = id == TORECT && a->kind == V_REAL ? *a : v_cplx(a->re, id == CONJ ? -a->im + 0.0 : a->im);
		r->polar = id == TOPOLAR || (id == CONJ && a->polar);
	}
	return 0;
}

static double complex horner(const double complex *p, int deg, double complex z)
{
	double complex s = p[0];
	int i;
	for (i = 1; i <= deg; i++)
		s = s * z + p[i];
	return s;
}

static int cmp_root(const void *x, const void *y)
{
	const double complex *a = x, *b = y;
	return creal(*a) != creal(*b) ? (creal(*a) < creal(*b) ? -1 : 1)
	     : cimag(*a) < cimag(*b) ? -1 : cimag(*a) > cimag(*b);
}

/* Snaps a root part to a whole number when that is at least as good. */
static double complex tidy(const double complex *p, int deg, double complex z)
{
	double re = round(creal(z)), im = round(cimag(z));
	double complex w;
	if (fabs(cimag(z)) < 1e-12 * cabs(z))
		z = creal(z);
	w = re + cimag(z) * I;
	if (fabs(re - creal(z)) < 1e-9 * fmax(1, cabs(z)) && cabs(horner(p, deg, w)) <= cabs(horner(p, deg, z)))
		z = w;
	w = creal(z) + im * I;
	if (fabs(im - cimag(z)) < 1e-9 * fmax(1, cabs(z)) && cabs(horner(p, deg, w)) <= cabs(horner(p, deg, z)))
		z = w;
	return z;
}

/* poly(c_n; ...; c_0) or poly({c_n;...;c_0}): the roots of c_n x^n + ... + c_0,
 * by Durand-Kerner iteration polished with Newton steps, in ascending order. */
static int f_poly(EngCtx *c, Value *r, Value *a, int n)
{
	double complex p[64], z[64], d;
	double q;
	const Value *v = a;
	int deg, i, j, k, it, e;
	if (n == 1 && (a->kind == V_LIST || a->kind == V_MAT))
		v = a->item, n = a->rows * a->cols;
	for (i = 0; i < n; i++)
		if (!v_is_num(&v[i]) || v[i].dim)
			return E_TYPE;
	for (k = 0; k < n && v[k].re == 0 && v[k].im == 0; k++)
		;
	deg = n - 1 - k;
	if (deg < 1 || deg > 63)
		return E_DOMAIN;
	for (i = 0; i <= deg; i++)
		p[i] = (v[k + i].re + v[k + i].im * I) / (v[k].re + v[k].im * I);
	for (i = 0; i < deg; i++)
		z[i] = cpow(0.4 + 0.9 * I, i);
	for (it = 0; it < 1000; it++) {
		for (q = 0, i = 0; i < deg; i++) {
			for (d = 1, j = 0; j < deg; j++)
				if (j != i)
					d *= z[i] - z[j];
			d = d == 0 ? 1e-300 : horner(p, deg, z[i]) / d;
			z[i] -= d;
			q = fmax(q, cabs(d) / fmax(1, cabs(z[i])));
		}
		if (q < 1e-15)
			break;
	}
	for (i = 0; i < deg; i++) {
		for (it = 0; it < 3; it++) {
			for (d = deg * p[0], j = 1; j < deg; j++)
				d = d * z[i] + (deg - j) * p[j];
			if (d != 0)
				z[i] -= horner(p, deg, z[i]) / d;
		}
		z[i] = tidy(p, deg, z[i]);
	}
	qsort(z, deg, sizeof *z, cmp_root);
	if ((e = v_array(r, V_LIST, 1, deg)))
		return e;
	for (i = 0; i < deg; i++)
		r->item[i] = cimag(z[i]) ? v_cplx(creal(z[i]), cimag(z[i])) : v_real(creal(z[i]) + 0.0);
	return 0;
}

static const EngFunc funcs[] = {
	{ "real", REAL, 1, 1, F_CPLX, f_part },
	{ "imag", IMAG, 1, 1, F_CPLX, f_part },
	{ "theta", THETA, 1, 1, F_CPLX, f_part },
	{ "complex", MKRECT, 2, 2, 0, f_part },
	{ "rect", TORECT, 1, 1, F_CPLX, f_part },
	{ "polar", TOPOLAR, 1, 1, F_CPLX, f_part },
	{ "conj", CONJ, 1, 1, F_CPLX, f_part },
	{ "poly", POLY, 1, 16, F_STRUCT, f_poly },
	{ NULL, 0, 0, 0, 0, NULL }
};

const EngModule eng_complex_module = { funcs, NULL, NULL, NULL };
