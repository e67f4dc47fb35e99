/* matrix.c - lists and matrices: element-wise and matrix arithmetic (the
 * operator hooks), the matrix keypad and the list functions. Wherever rows
 * and columns matter a list counts as one column. Ids are FuncId ordinals. */
#include <complex.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "engine.h"

enum {
	MKLIST = 83, MKTABLE, MKMATRIX = 86, PROD = 89, CUMSUM = 91, AUGMENT, APPEND, DIM,
	REDIM, FILL, NCOLS, NROWS, GETCOL, GETROW, GETITEM, SUBLIST = 104, DET, IDENT,
	REF, RREF, TRANS, ROWM, ROWA, ROWMA, ROWSWAP, SORTA = 167, SORTD, NORM = 171,
	RNORM, CNORM, COND, CROSS, DOT, SPAN = 260, LABELS, VALUES, UNITV, PATHLEN,
	DELETE, INSERT, CONTAINS, SCATTER
};

typedef double complex C;

static int is_arr(const Value *v)
{
	return v->kind == V_LIST || v->kind == V_MAT;
}

static int nrows(const Value *v)
{
	return v->kind == V_LIST ? v->cols : v->rows;
}

static int ncols(const Value *v)
{
	return v->kind == V_LIST ? 1 : v->cols;
}

static Value *at(const Value *v, int i, int j)
{
	return &v->item[i * ncols(v) + j];
}

/* A rows x cols result; one column gives a list when list is set. */
static int table(Value *r, int rows, int cols, int list)
{
	return list && cols == 1 ? v_array(r, V_LIST, 1, rows) : v_array(r, V_MAT, rows, cols);
}

/* An integer argument in lo..hi. */
static int index_arg(const Value *v, int lo, int hi, int *out)
{
	if (v->kind != V_REAL || v->dim)
		return E_TYPE;
	if (v->re != floor(v->re) || v->re < lo || v->re > hi)
		return E_DOMAIN;
	*out = (int)v->re;
	return 0;
}

/* *s = *s op x in place. */
static int acc(Value *s, int op, const Value *x)
{
	Value t;
	int e = eng_binop(op, s, x, &t);
	v_free(s);
	*s = t;
	return e;
}

/* ---- numeric linear algebra on complex doubles ---- */

static int load(const Value *m, C **out)
{
	int i, n = m->rows * m->cols;
	if (m->kind != V_MAT)
		return E_TYPE;
	if (!(*out = malloc((n ? n : 1) * sizeof(C))))
		return E_NOMEM;
	for (i = 0; i < n; i++) {
		if (!v_is_num(&m->item[i]) || m->item[i].dim) {
			free(*out);
			return m->item[i].dim ? E_UNITS : E_TYPE;
		}
		(*out)[i] = m->item[i].re + m->item[i].im * I;
	}
	return 0;
}

static double snap(double x)
{
	return fabs(x - round(x)) <= 1e-12 * fmax(1, fabs(x)) ? round(x) + 0.0 : x;
}

static int store(Value *r, C *x, int rows, int cols)
{
	int i, e = v_array(r, V_MAT, rows, cols);
	double re, im;
	for (i = 0; !e && i < rows * cols; i++) {
		re = snap(creal(x[i]));
		im = snap(cimag(x[i]));
		r->item[i] = im ? v_cplx(re, im) : v_real(re);
	}
	return e;
}

/* Row-reduces a (rows x cols) over its first k columns: leading entries 1,
 * zeros below them (and above with full). *det gets the determinant of the
 * leading k x k block. */
static void reduce(C *a, int rows, int cols, int k, int full, C *det)
{
	int r = 0, i, j, c, p;
	double tol = 0;
	C t;
	for (i = 0; i < rows * cols; i++)
		tol = fmax(tol, cabs(a[i]) * 1e-12);
	*det = 1;
	for (c = 0; c < k && r < rows; c++) {
		for (p = r, i = r + 1; i < rows; i++)
			if (cabs(a[i * cols + c]) > cabs(a[p * cols + c]))
				p = i;
		if (cabs(a[p * cols + c]) <= tol) {
			*det = 0;
			continue;
		}
		if (p != r) {
			for (j = 0; j < cols; j++)
				t = a[p * cols + j], a[p * cols + j] = a[r * cols + j], a[r * cols + j] = t;
			*det = -*det;
		}
		t = a[r * cols + c];
		*det *= t;
		for (j = 0; j < cols; j++)
			a[r * cols + j] /= t;
		for (i = full ? 0 : r + 1; i < rows; i++)
			if (i != r)
				for (t = a[i * cols + c], j = 0; j < cols; j++)
					a[i * cols + j] -= t * a[r * cols + j];
		r++;
	}
	if (r < k)
		*det = 0;
}

static int inverse(const Value *m, Value *r)
{
	C *a, *w, det;
	int n = m->rows, i, j, e, ints = 1;
	double d;
	if (m->kind != V_MAT || m->rows != m->cols)
		return E_TYPE;
	if ((e = load(m, &a)))
		return e;
	if (!(w = calloc(2 * n * n, sizeof(C)))) {
		free(a);
		return E_NOMEM;
	}
	for (i = 0; i < n; i++) {
		for (j = 0; j < n; j++) {
			w[i * 2 * n + j] = a[i * n + j];
			ints &= cimag(a[i * n + j]) == 0 && creal(a[i * n + j]) == round(creal(a[i * n + j]));
		}
		w[i * 2 * n + n + i] = 1;
	}
	reduce(w, n, 2 * n, n, 1, &det);
	d = round(creal(det));
	e = det == 0 ? E_DIV0 : 0;
	for (i = 0; !e && i < n * n; i++) {
		a[i] = w[i / n * 2 * n + n + i % n];
		/* an integer matrix has an inverse in multiples of 1/det */
		if (ints && fabs(d) <= 1e6)
			a[i] = round(creal(a[i]) * d) / d;
	}
	if (!e)
		e = store(r, a, n, n);
	free(a);
	free(w);
	return e;
}

/* ---- operators ---- */

static int matmul(const Value *a, const Value *b, Value *r)
{
	int i, j, k, e;
	Value t, *s;
	if (a->cols != b->rows || a->cols < 1)
		return E_TYPE;
	if ((e = v_array(r, V_MAT, a->rows, b->cols)))
		return e;
	for (i = 0; i < a->rows; i++)
		for (j = 0; j < b->cols; j++)
			for (s = &r->item[i * b->cols + j], k = 0; k < a->cols; k++) {
				if ((e = eng_binop(OP_MUL, at(a, i, k), at(b, k, j), k ? &t : s)))
					return e;
				if (k) {
					e = acc(s, OP_ADD, &t);
					v_free(&t);
					if (e)
						return e;
				}
			}
	return 0;
}

/* Integer powers of a square matrix; negative ones invert it. */
static int matpow(const Value *a, const Value *b, Value *r)
{
	Value base, t;
	long n;
	int i, e;
	if (a->rows != a->cols || b->kind != V_REAL || b->dim)
		return E_TYPE;
	if (b->re != floor(b->re) || fabs(b->re) > 1e9)
		return E_DOMAIN;
	n = (long)b->re;
	if ((e = n < 0 ? inverse(a, &base) : v_copy(&base, a)))
		return e;
	if (!(e = v_array(r, V_MAT, a->rows, a->cols)))
		for (i = 0; i < a->rows; i++)
			r->item[i * a->cols + i] = v_real(1);
	for (n = labs(n); n && !e; n >>= 1) {
		if (n & 1) {
			e = matmul(r, &base, &t);
			v_free(r);
			*r = t;
		}
		if (!e && n > 1) {
			e = matmul(&base, &base, &t);
			v_free(&base);
			base = t;
		}
	}
	v_free(&base);
	return e;
}

static int m_binop(int op, const Value *a, const Value *b, Value *r)
{
	const Value *s = is_arr(a) ? a : b;
	Value inv;
	int i, e;
	if (!is_arr(a) && !is_arr(b))
		return E_DECLINE;
	if (a->kind == V_MAT && b->kind == V_MAT && op == OP_MUL)
		return matmul(a, b, r);
	if (b->kind == V_MAT && op == OP_DIV && a->kind != V_LIST) {
		if ((e = inverse(b, &inv)))
			return e;
		e = a->kind == V_MAT ? matmul(a, &inv, r) : eng_binop(OP_MUL, a, &inv, r);
		v_free(&inv);
		return e;
	}
	if (a->kind == V_MAT && op == OP_POW && !is_arr(b))
		return matpow(a, b, r);
	if (is_arr(a) && is_arr(b) && (a->kind != b->kind || a->rows != b->rows || a->cols != b->cols))
		return E_TYPE;
	if ((e = v_array(r, s->kind, s->rows, s->cols)))
		return e;
	for (i = 0; i < s->rows * s->cols && !e; i++)
		e = eng_binop(op, is_arr(a) ? &a->item[i] : a, is_arr(b) ? &b->item[i] : b, &r->item[i]);
	return e;
}

static int m_unop(int op, const Value *a, Value *r)
{
	int i, e;
	if (!is_arr(a))
		return E_DECLINE;
	if ((e = v_array(r, a->kind, a->rows, a->cols)))
		return e;
	for (i = 0; i < a->rows * a->cols && !e; i++)
		e = eng_unop(op, &a->item[i], &r->item[i]);
	return e;
}

/* ---- functions ---- */

static int id_of(EngCtx *c)
{
	return eng_ctx_func(c)->id;
}

/* Frobenius norm, row norm or column norm of plain numbers; -1 if not. */
static double norm(const Value *a, int id)
{
	int i, j, rows = nrows(a), cols = ncols(a), outer = id == CNORM ? cols : rows;
	double best = 0, s, x;
	for (i = 0; i < outer; i++) {
		for (s = 0, j = 0; j < (id == CNORM ? rows : cols); j++) {
			const Value *v = id == CNORM ? at(a, j, i) : at(a, i, j);
			if (!v_is_num(v))
				return -1;
			x = hypot(v->re, v->im);
			s += id == NORM ? x * x : x;
		}
		best = id == NORM ? best + s : fmax(best, s);
	}
	return id == NORM ? sqrt(best) : best;
}

/* det ref rref cond norm rNorm cNorm pathLen */
static int f_numeric(EngCtx *c, Value *r, Value *a, int n)
{
	int id = id_of(c), e, i, j;
	double x, y, s = 0;
	Value inv;
	C *m, det;
	if (id == NORM || id == RNORM || id == CNORM || id == COND || id == PATHLEN) {
		if (!is_arr(a) || (x = norm(a, NORM)) < 0)
			return E_TYPE;
		if (id == COND) {
			if ((e = inverse(a, &inv)))
				return e;
			x *= norm(&inv, NORM);
			v_free(&inv);
		} else if (id == PATHLEN) {
			/* the rows are points; add the distances between neighbours */
			for (i = 1; i < nrows(a); i++) {
				for (y = 0, j = 0; j < ncols(a); j++) {
					const Value *p = at(a, i, j), *q = at(a, i - 1, j);
					y += pow(hypot(p->re - q->re, p->im - q->im), 2);
				}
				s += sqrt(y);
			}
			x = s;
		} else {
			x = norm(a, id);
		}
		*r = v_real(x);
		return 0;
	}
	if ((e = load(a, &m)))
		return e;
	if (id == DET && a->rows != a->cols) {
		e = E_TYPE;
	} else {
		reduce(m, a->rows, a->cols, a->cols, id == RREF, &det);
		if (id != DET)
			e = store(r, m, a->rows, a->cols);
		else if ((x = snap(cimag(det))))
			*r = v_cplx(snap(creal(det)), x);
		else
			*r = v_real(snap(creal(det)));
	}
	free(m);
	return e;
}

/* rowM(m;r;k) rowA(m;r1;r2) rowMA(m;r1;r2;k) rowSwap(m;r1;r2) */
static int f_rows(EngCtx *c, Value *r, Value *a, int n)
{
	int id = id_of(c), r1, r2 = 0, j, e;
	Value t, *x, *y;
	if (!is_arr(a) || ((id == ROWM || id == ROWMA) && !v_is_num(&a[n - 1])))
		return E_TYPE;
	if ((e = index_arg(&a[1], 1, nrows(a), &r1)) ||
	    (id != ROWM && (e = index_arg(&a[2], 1, nrows(a), &r2))) || (e = v_copy(r, a)))
		return e;
	for (j = 0; j < ncols(a) && !e; j++) {
		x = at(r, r1 - 1, j);
		y = id == ROWM ? x : at(r, r2 - 1, j);
		if (id == ROWSWAP) {
			t = *x, *x = *y, *y = t;
		} else if (id == ROWM) {
			e = acc(x, OP_MUL, &a[2]);
		} else {
			e = id == ROWA ? v_copy(&t, x) : eng_binop(OP_MUL, x, &a[3], &t);
			if (!e)
				e = acc(y, OP_ADD, &t);
			v_free(&t);
		}
	}
	return e;
}

/* Rows r0.. and columns c0.. of a, nr x nc, zeros past its edge. */
static int block(const Value *a, int r0, int nr, int c0, int nc, int list, Value *r)
{
	int i, j, e = table(r, nr, nc, list);
	for (i = 0; i < nr && !e; i++)
		for (j = 0; j < nc && !e; j++)
			if (r0 + i < nrows(a) && c0 + j < ncols(a))
				e = v_copy(at(r, i, j), at(a, r0 + i, c0 + j));
	return e;
}

/* a with the rows of x inserted before row pos (0-based); x is a single
 * item, a list as one row of a matrix, or rows with as many columns. */
static int insert(const Value *a, int pos, const Value *x, Value *r)
{
	int cols = ncols(a), row = x->kind == V_LIST && a->kind == V_MAT, xr, i, j, e;
	const Value *v;
	if (!is_arr(x))
		xr = 1, row = cols == 1;
	else
		xr = row ? 1 : nrows(x);
	if (!is_arr(x) ? !row : (row ? x->cols : ncols(x)) != cols)
		return E_TYPE;
	if ((e = table(r, nrows(a) + xr, cols, a->kind == V_LIST)))
		return e;
	for (i = 0; i < nrows(r); i++)
		for (j = 0; j < cols; j++) {
			v = i < pos ? at(a, i, j) : i >= pos + xr ? at(a, i - xr, j)
			  : !is_arr(x) ? x : row ? &x->item[j] : at(x, i - pos, j);
			if ((e = v_copy(at(r, i, j), v)))
				return e;
		}
	return 0;
}

/* a beside b: same number of rows. */
static int beside(const Value *a, const Value *b, Value *r)
{
	int i, j, e, ca = ncols(a);
	if (!is_arr(b) || nrows(b) != nrows(a))
		return E_TYPE;
	if ((e = v_array(r, V_MAT, nrows(a), ca + ncols(b))))
		return e;
	for (i = 0; i < r->rows; i++)
		for (j = 0; j < r->cols; j++)
			if ((e = v_copy(&r->item[i * r->cols + j], j < ca ? at(a, i, j) : at(b, i, j - ca))))
				return e;
	return 0;
}

typedef struct {
	double key;
	int row;
} Key;

static int cmp_key(const void *x, const void *y)
{
	const Key *p = x, *q = y;
	return p->key < q->key ? -1 : p->key > q->key ? 1 : p->row - q->row;
}

/* Sorts the rows of a by their first item. */
static int sort_rows(const Value *a, int down, Value *r)
{
	int rows = nrows(a), i, j, e = 0;
	Key *k = malloc((rows ? rows : 1) * sizeof *k);
	if (!k)
		return E_NOMEM;
	for (i = 0; i < rows && !e; i++) {
		k[i].key = down ? -at(a, i, 0)->re : at(a, i, 0)->re;
		k[i].row = i;
		e = at(a, i, 0)->kind == V_REAL ? 0 : E_TYPE;
	}
	if (!e) {
		qsort(k, rows, sizeof *k, cmp_key);
		e = table(r, rows, ncols(a), a->kind == V_LIST);
	}
	for (i = 0; i < rows && !e; i++)
		for (j = 0; j < ncols(a) && !e; j++)
			e = v_copy(at(r, i, j), at(a, k[i].row, j));
	free(k);
	return e;
}

/* Structure functions on a list or matrix as the first argument. */
static int f_table(EngCtx *c, Value *r, Value *a, int n)
{
	int id = id_of(c), rows, cols, i = 1, j = 1, e = 0, k;
	const Value *m = a;
	Value t;
	if (id == FILL && !is_arr(m))
		m = &a[1];
	if (!is_arr(m))
		return E_TYPE;
	rows = nrows(m);
	cols = ncols(m);
	switch (id) {
	case DIM:
		if (m->kind == V_LIST) {
			*r = v_real(rows);
			return 0;
		}
		if ((e = v_array(r, V_LIST, 1, 2)))
			return e;
		r->item[0] = v_real(rows);
		r->item[1] = v_real(cols);
		return 0;
	case NROWS:
	case NCOLS:
		*r = v_real(id == NROWS ? rows : cols);
		return 0;
	case TRANS:
		if ((e = v_array(r, V_MAT, cols, rows)))
			return e;
		for (i = 0; i < rows * cols && !e; i++)
			e = v_copy(&r->item[i % cols * rows + i / cols], at(m, i / cols, i % cols));
		return e;
	case FILL:
		if (is_arr(&a[m == a]))
			return E_TYPE;
		if ((e = v_array(r, m->kind, m->rows, m->cols)))
			return e;
		for (i = 0; i < m->rows * m->cols && !e; i++)
			e = v_copy(&r->item[i], &a[m == a]);
		return e;
	case GETITEM:
		if ((e = index_arg(&a[1], 1, rows, &i)) || (n > 2 && (e = index_arg(&a[2], 1, cols, &j))))
			return e;
		return v_copy(r, at(m, i - 1, j - 1));
	case GETCOL:
	case VALUES:
	case LABELS:
		i = id == VALUES ? cols : 1;
		if (n > 1 && (e = index_arg(&a[1], 1, cols, &i)))
			return e;
		k = i;
		if (n > 2 && (e = index_arg(&a[2], i, cols, &k)))
			return e;
		return block(m, 0, rows, i - 1, k - i + 1, 1, r);
	case GETROW:
	case SUBLIST:
	case DELETE:
		if ((e = index_arg(&a[1], 1, rows, &i)))
			return e;
		k = id == SUBLIST ? rows : i;
		if (n > 2 && (e = index_arg(&a[2], i, rows, &k)))
			return e;
		if (id != DELETE)
			return block(m, i - 1, k - i + 1, 0, cols, m->kind == V_LIST, r);
		/* the rows before i, then those after k */
		e = table(r, rows - k + i - 1, cols, m->kind == V_LIST);
		for (j = 0; j < nrows(r) * cols && !e; j++)
			e = v_copy(at(r, j / cols, j % cols), at(m, j / cols + (j / cols >= i - 1) * (k - i + 1), j % cols));
		return e;
	case REDIM:
		if ((e = index_arg(&a[1], 0, 100000, &i)) || (n > 2 && (e = index_arg(&a[2], 1, 1000, &cols))))
			return e;
		if ((double)i * cols > 1e6)
			return E_DOMAIN;
		return block(m, 0, i, 0, cols, n < 3 && m->kind == V_LIST, r);
	case INSERT:
		if ((e = index_arg(&a[1], 1, rows + 1, &i)))
			return e;
		return insert(m, i - 1, &a[2], r);
	case APPEND:
		return insert(m, rows, &a[1], r);
	case AUGMENT:
		return m->kind == V_LIST && a[1].kind == V_LIST ? insert(m, rows, &a[1], r) : beside(m, &a[1], r);
	case SCATTER:
		return beside(m, &a[1], r);
	case SORTA:
	case SORTD:
		return sort_rows(m, id == SORTD, r);
	case CUMSUM:
		if ((e = v_copy(r, m)))
			return e;
		for (i = 1; i < rows && !e; i++)
			for (j = 0; j < cols && !e; j++)
				e = acc(at(r, i, j), OP_ADD, at(r, i - 1, j));
		return e;
	case CONTAINS:
		for (i = 0, k = 0; i < m->rows * m->cols && !k; i++) {
			k = !eng_binop(OP_EQ, &m->item[i], &a[1], &t) && t.re == 1;
			v_free(&t);
		}
		*r = v_real(k);
		return 0;
	case UNITV:
		t = v_real(norm(m, NORM));
		return t.re < 0 ? E_TYPE : eng_binop(OP_DIV, m, &t, r);
	case MKMATRIX:
		if ((e = index_arg(&a[1], 1, 1000, &cols)))
			return e;
		k = m->rows * m->cols;
		if ((e = v_array(r, V_MAT, (k + cols - 1) / cols, cols)))
			return e;
		for (i = 0; i < k && !e; i++)
			e = v_copy(&r->item[i], &m->item[i]);
		return e;
	}
	/* prod dot cross: products of the items */
	if (id != PROD && (!is_arr(&a[1]) || a[1].rows * a[1].cols != m->rows * m->cols))
		return E_TYPE;
	k = m->rows * m->cols;
	if (id == CROSS) {
		if (k != 2 && k != 3)
			return E_TYPE;
		if ((e = v_array(r, m->kind, m->rows == 1 ? 1 : 3, m->rows == 1 ? 3 : 1)))
			return e;
		for (i = 0; i < 3 && !e; i++) {
			/* c_i = a_j b_l - a_l b_j, with zero past the second item */
			Value z = v_real(0);
			int p = (i + 1) % 3, q = (i + 2) % 3;
			const Value *ap = p < k ? &m->item[p] : &z, *aq = q < k ? &m->item[q] : &z;
			const Value *bp = p < k ? &a[1].item[p] : &z, *bq = q < k ? &a[1].item[q] : &z;
			if (!(e = eng_binop(OP_MUL, ap, bq, &r->item[i]))) {
				e = eng_binop(OP_MUL, aq, bp, &t);
				if (!e)
					e = acc(&r->item[i], OP_SUB, &t);
				v_free(&t);
			}
		}
		return e;
	}
	*r = v_real(id == PROD);
	for (i = 0; i < k && !e; i++) {
		if (id == PROD) {
			e = acc(r, OP_MUL, &m->item[i]);
		} else if (!(e = eng_binop(OP_MUL, &m->item[i], &a[1].item[i], i ? &t : r)) && i) {
			e = acc(r, OP_ADD, &t);
			v_free(&t);
		}
	}
	return e;
}

/* list(...): the items of all arguments; table(n1;v1;...): pairs as rows. */
static int f_make(EngCtx *c, Value *r, Value *a, int n)
{
	int id = id_of(c), i, j, k = 0, e;
	for (i = 0; i < n; i++) {
		if (id == MKTABLE && is_arr(&a[i]))
			return E_TYPE;
		k += is_arr(&a[i]) ? a[i].rows * a[i].cols : 1;
	}
	if (id == MKTABLE && n % 2)
		return E_ARGS;
	if ((e = id == MKTABLE ? v_array(r, V_MAT, n / 2, 2) : v_array(r, V_LIST, 1, k)))
		return e;
	for (k = 0, i = 0; i < n; i++)
		for (j = 0; j < (is_arr(&a[i]) ? a[i].rows * a[i].cols : 1); j++)
			if ((e = v_copy(&r->item[k++], is_arr(&a[i]) ? &a[i].item[j] : &a[i])))
				return e;
	return 0;
}

/* identity(n); span(a;b[;step]) */
static int f_build(EngCtx *c, Value *r, Value *a, int n)
{
	int i, k, e;
	double st = n > 2 ? a[2].re : 1, f;
	char t[32];
	for (i = 0; i < n; i++)
		if (a[i].kind != V_REAL || a[i].dim)
			return E_TYPE;
	if (id_of(c) == IDENT) {
		if ((e = index_arg(a, 1, 1000, &k)) || (e = v_array(r, V_MAT, k, k)))
			return e;
		for (i = 0; i < k; i++)
			r->item[i * k + i] = v_real(1);
		return 0;
	}
	f = st ? (a[1].re - a[0].re) / st : -1;
	if (f < 0 || f >= 100000)
		return E_DOMAIN;
	k = (int)floor(f + 1e-9) + 1;
	if ((e = v_array(r, V_LIST, 1, k)))
		return e;
	for (i = 0; i < k; i++) {
		/* 15 digits, so that steps like 0.1 give 0.3, not 0.30000000000000004 */
		snprintf(t, sizeof t, "%.15g", a[0].re + i * st);
		r->item[i] = v_real(strtod(t, NULL));
	}
	return 0;
}

#define S F_STRUCT

static const EngFunc funcs[] = {
	{ "list", MKLIST, 1, 16, S, f_make },
	{ "table", MKTABLE, 2, 16, S, f_make },
	{ "matrix", MKMATRIX, 2, 2, S, f_table },
	{ "prod", PROD, 1, 1, S, f_table },
	{ "cumSum", CUMSUM, 1, 1, S, f_table },
	{ "augment", AUGMENT, 2, 2, S, f_table },
	{ "append", APPEND, 2, 2, S, f_table },
	{ "dim", DIM, 1, 1, S, f_table },
	{ "redim", REDIM, 2, 3, S, f_table },
	{ "fill", FILL, 2, 2, S, f_table },
	{ "numCols", NCOLS, 1, 1, S, f_table },
	{ "numRows", NROWS, 1, 1, S, f_table },
	{ "getCol", GETCOL, 2, 3, S, f_table },
	{ "getRow", GETROW, 2, 3, S, f_table },
	{ "getItem", GETITEM, 2, 3, S, f_table },
	{ "sublist", SUBLIST, 2, 3, S, f_table },
	{ "det", DET, 1, 1, S, f_numeric },
	{ "identity", IDENT, 1, 1, S, f_build },
	{ "ref", REF, 1, 1, S, f_numeric },
	{ "rref", RREF, 1, 1, S, f_numeric },
	{ "trans", TRANS, 1, 1, S, f_table },
	{ "rowM", ROWM, 3, 3, S, f_rows },
	{ "rowA", ROWA, 3, 3, S, f_rows },
	{ "rowMA", ROWMA, 4, 4, S, f_rows },
	{ "rowSwap", ROWSWAP, 3, 3, S, f_rows },
	{ "sortA", SORTA, 1, 1, S, f_table },
	{ "sortD", SORTD, 1, 1, S, f_table },
	{ "norm", NORM, 1, 1, S, f_numeric },
	{ "rNorm", RNORM, 1, 1, S, f_numeric },
	{ "cNorm", CNORM, 1, 1, S, f_numeric },
	{ "cond", COND, 1, 1, S, f_numeric },
	{ "cross", CROSS, 2, 2, S, f_table },
	{ "dot", DOT, 2, 2, S, f_table },
	{ "span", SPAN, 2, 3, S, f_build },
	{ "labels", LABELS, 1, 1, S, f_table },
	{ "values", VALUES, 1, 2, S, f_table },
	{ "unitV", UNITV, 1, 1, S, f_table },
	{ "pathLen", PATHLEN, 1, 1, S, f_numeric },
	{ "delete", DELETE, 2, 3, S, f_table },
	{ "insert", INSERT, 3, 3, S, f_table },
	{ "contains", CONTAINS, 2, 2, S, f_table },
	{ "scatter", SCATTER, 2, 2, S, f_table },
	{ NULL, 0, 0, 0, 0, NULL }
};

const EngModule eng_matrix_module = { funcs, m_binop, m_unop, NULL };
