/* parse.c - expression text to tree.
 *
 * Grammar, lowest precedence first:
 *   program := stmt { LF stmt }
 *   stmt    := cmp [ '=' cmp ]
 *   cmp     := shift { ('=='|'<>'|'!='|'<='|'>='|'<'|'>') shift }
 *   shift   := sum { ('<<'|'>>') sum }
 *   sum     := term { ('+'|'-') term }
 *   term    := unary { ('*'|'/') unary | implicit unary }
 *   unary   := ('-'|'+'|'~') unary | power
 *   power   := post [ '^' unary ]
 *   post    := prim { '%' | '²' | '³' | '°' | '_b' | '_o' | '_d' | '_h' }
 *   prim    := number | "text" | 'date' | name | name(args) | (e) | (e;e) | (e@e)
 *              | {e;...} | [e;...] | [[e;...];...]
 */
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "ast.h"

#define MAXDEPTH 200
#define MAXNODES 5000

typedef struct {
	const char *s;
	int p, nest, depth, lastnum, nodes;
	EngExpr *e;
	EngErr *err;
} P;

static const char SUP2[] = "\xC2\xB2", SUP3[] = "\xC2\xB3", DEG[] = "\xC2\xB0",
	FSLASH[] = "\xE2\x81\x84";

static Node *expr(P *p);
static Node *unary(P *p);

static int fail(P *p, int code, int pos)
{
	if (!p->err->code) {
		p->err->code = code;
		p->err->pos = pos;
	}
	return 0;
}

static int digit(char c)
{
	return c >= '0' && c <= '9';
}

static int idstart(char c)
{
	return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_';
}

static int idchar(char c)
{
	return idstart(c) || digit(c);
}

static int at(P *p, const char *t)
{
	return !strncmp(p->s + p->p, t, strlen(t));
}

static void ws(P *p)
{
	char c;
	while ((c = p->s[p->p]) == ' ' || c == '\t' || c == '\r' || (c == '\n' && p->nest))
		p->p++;
}

/* Skips blanks, then consumes t if present. */
static int eat(P *p, const char *t)
{
	ws(p);
	if (!at(p, t))
		return 0;
	p->p += strlen(t);
	return 1;
}

Node *node_new(int type, int pos, int n)
{
	Node *x = calloc(1, sizeof *x);
	if (!x)
		return NULL;
	x->type = type;
	x->pos = pos;
	x->n = n;
	if (n && !(x->kid = calloc(n, sizeof *x->kid))) {
		free(x);
		return NULL;
	}
	return x;
}

void node_free(Node *x)
{
	int i;
	if (!x)
		return;
	for (i = 0; i < x->n; i++)
		node_free(x->kid[i]);
	free(x->kid);
	v_free(&x->val);
	free(x);
}

static Node *mk(P *p, int type, int pos, int n)
{
	Node *x = ++p->nodes > MAXNODES ? NULL : node_new(type, pos, n);
	if (!x)
		fail(p, p->nodes > MAXNODES ? E_OVERFLOW : E_NOMEM, pos);
	return x;
}

static Node *lit(P *p, int pos, Value v)
{
	Node *x = mk(p, N_LIT, pos, 0);
	if (x)
		x->val = v;
	else
		v_free(&v);
	return x;
}

/* Node with kids a and b (either may be NULL after an error). */
static Node *pair(P *p, int type, int op, int pos, Node *a, Node *b)
{
	Node *x = a && b ? mk(p, type, pos, 2) : NULL;
	if (!x) {
		node_free(a);
		node_free(b);
		return NULL;
	}
	x->op = op;
	x->kid[0] = a;
	x->kid[1] = b;
	return x;
}

static Node *single(P *p, int type, int op, int pos, Node *a)
{
	Node *x = a ? mk(p, type, pos, 1) : NULL;
	if (!x) {
		node_free(a);
		return NULL;
	}
	x->op = op;
	x->kid[0] = a;
	return x;
}

/* Decimal number with grouping commas and E exponent; 0 if none here. */
static int mantissa(P *p, double *x)
{
	const char *s = p->s;
	char buf[400];
	int i = p->p, n = 0;
	if (!digit(s[i]) && !(s[i] == '.' && digit(s[i + 1])))
		return 0;
	while (n < 390 && (digit(s[i]) || (s[i] == ',' && digit(s[i + 1]) && n))) {
		if (s[i] != ',')
			buf[n++] = s[i];
		i++;
	}
	if (s[i] == '.')
		for (buf[n++] = s[i++]; n < 390 && digit(s[i]);)
			buf[n++] = s[i++];
	if ((s[i] == 'E' || s[i] == 'e') &&
	    (digit(s[i + 1]) || ((s[i + 1] == '-' || s[i + 1] == '+') && digit(s[i + 2])))) {
		buf[n++] = 'e';
		i++;
		if (s[i] == '-' || s[i] == '+')
			buf[n++] = s[i++];
		while (n < 398 && digit(s[i]))
			buf[n++] = s[i++];
	}
	if (n >= 390 || digit(s[i]))
		return fail(p, E_OVERFLOW, p->p);
	buf[n] = 0;
	*x = strtod(buf, NULL);
	if (isinf(*x))
		return fail(p, E_OVERFLOW, p->p);
	p->p = i;
	return 1;
}

/* Number with an optional fraction: 3, 3&1⁄2, 5⁄8. Returns 0 on error. */
static int mixed(P *p, double *x, int *hint)
{
	double n, d;
	int amp, pos;
	if (!mantissa(p, x))
		return 0;
	amp = p->s[p->p] == '&';
	if (amp) {
		p->p++;
		if (!mantissa(p, &n))
			return fail(p, E_SYNTAX, p->p);
	}
	if (!at(p, FSLASH))
		return amp ? fail(p, E_SYNTAX, p->p) : 1;
	pos = p->p;
	p->p += 3;
	if (!mantissa(p, &d))
		return fail(p, E_SYNTAX, p->p);
	if (d == 0)
		return fail(p, E_DIV0, pos);
	*x = amp ? *x + n / d : *x / d;
	*hint = H_FRAC;
	return 1;
}

/* Length of a unit word at s (ft, in, ft², in², ft³, in³), its size in
 * inch powers and its dimension; 0 if none. */
static int unit(const char *s, double *scale, int *dim)
{
	int n;
	if (strncmp(s, "ft", 2) && strncmp(s, "in", 2))
		return 0;
	*scale = s[0] == 'f' ? 12 : 1;
	*dim = 1;
	n = 2;
	if (!strncmp(s + 2, SUP2, 2) || !strncmp(s + 2, SUP3, 2)) {
		*dim = s[3] == SUP2[1] ? 2 : 3;
		*scale = pow(*scale, *dim);
		n = 4;
	}
	return idchar(s[n]) ? 0 : n;
}

/* Number literal with its units: 2.5, 3&1⁄2, 5'3&1⁄2", 7", 12ft². */
static Node *number(P *p)
{
	int pos = p->p, hint = 0, h2 = 0, dim = 0, n;
	double x, in, scale;
	Value v;
	if (!mixed(p, &x, &hint))
		return NULL;
	if (p->s[p->p] == '\'') {
		p->p++;
		x *= 12;
		dim = 1;
		ws(p);
		if (digit(p->s[p->p]) || (p->s[p->p] == '.' && digit(p->s[p->p + 1]))) {
			if (!mixed(p, &in, &h2))
				return NULL;
			x += in;
			eat(p, "\"");
		}
	} else if (p->s[p->p] == '"') {
		p->p++;
		dim = 1;
	} else if ((n = unit(p->s + p->p, &scale, &dim))) {
		p->p += n;
		x *= scale;
	}
	v = v_real(x);
	v.dim = dim;
	v.hint = hint | h2;
	p->lastnum = 1;
	return lit(p, pos, v);
}

/* Integer literal with a radix suffix: 1010_b, 17_o, 99_d, FF_h. */
static Node *radix_number(P *p)
{
	const char *s = p->s;
	int i = p->p, j, base, d;
	double x = 0;
	Value v;
	while (digit(s[i]) || (s[i] >= 'A' && s[i] <= 'F'))
		i++;
	if (i == p->p || s[i] != '_' || !s[i + 1] || !strchr("bodh", s[i + 1]) || idchar(s[i + 2]))
		return NULL;
	base = s[i + 1] == 'b' ? 2 : s[i + 1] == 'o' ? 8 : s[i + 1] == 'd' ? 10 : 16;
	for (j = p->p; j < i; j++) {
		d = digit(s[j]) ? s[j] - '0' : s[j] - 'A' + 10;
		if (d >= base)
			return NULL;
		x = x * base + d;
	}
	v = v_real(x);
	v.radix = base;
	j = p->p;
	p->p = i + 2;
	p->lastnum = 1;
	return lit(p, j, v);
}

/* Quoted text: "a ""b""" or 'MM/dd/yyyy' (a date when it reads as one). */
static Node *quoted(P *p)
{
	char q = p->s[p->p], *t;
	int pos = p->p, i = pos + 1, n = 0, m, d, y;
	Value v;
	Buf b = {0};
	for (;; i++) {
		if (!p->s[i]) {
			free(b.s);
			fail(p, E_SYNTAX, pos);
			return NULL;
		}
		if (p->s[i] == q) {
			if (q != '"' || p->s[i + 1] != '"')
				break;
			i++;
		}
		buf_add(&b, p->s + i, 1);
	}
	p->p = i + 1;
	t = buf_take(&b);
	if (q == '\'' && sscanf(t, "%2d%*1[/-]%2d%*1[/-]%4d%n", &m, &d, &y, &n) == 3 && !t[n]
	    && m >= 1 && m <= 12 && d >= 1 && d <= 31) {
		/* days since 1970-01-01, proleptic Gregorian */
		int a = (14 - m) / 12, yy = y + 4800 - a, mm = m + 12 * a - 3;
		v = v_date(d + (153 * mm + 2) / 5 + 365 * yy + yy / 4 - yy / 100 + yy / 400 - 32045 - 2440588);
	} else if ((d = v_str(&v, t, strlen(t)))) {
		free(t);
		fail(p, d, pos);
		return NULL;
	}
	free(t);
	return lit(p, pos, v);
}

/* A bare name as the second argument of an F_BIND function binds that
 * variable: it becomes its name as text instead of a read. NULL if none here. */
static Node *bound(P *p)
{
	int pos, len = 0, i;
	Value v;
	ws(p);
	pos = p->p;
	if (!idstart(p->s[pos]))
		return NULL;
	while (idchar(p->s[pos + len]))
		len++;
	for (i = pos + len; p->s[i] == ' ' || p->s[i] == '\t'; i++)
		;
	if (p->s[i] != ';' && p->s[i] != ')')
		return NULL;
	if (v_str(&v, p->s + pos, len)) {
		fail(p, E_NOMEM, pos);
		return NULL;
	}
	p->p = pos + len;
	return lit(p, pos, v);
}

/* Items between open and close, separated by ';'. */
static int items(P *p, Node ***out, int *count, const char *close, int bind)
{
	Node **kid = NULL, **k, *x;
	int n = 0, ok = 1;
	p->nest++;
	if (!eat(p, close)) {
		do {
			if (!(x = bind && n == 1 ? bound(p) : NULL) && (p->err->code || !(x = expr(p)))) {
				ok = 0;
				break;
			}
			if (!(k = realloc(kid, (n + 1) * sizeof *kid))) {
				node_free(x);
				ok = fail(p, E_NOMEM, p->p);
				break;
			}
			kid = k;
			kid[n++] = x;
		} while (eat(p, ";"));
		if (ok && !eat(p, close))
			ok = fail(p, E_PAREN, p->p);
	}
	p->nest--;
	*out = kid;
	*count = n;
	return ok;
}

/* {a;b}, [a;b] or [[a;b];[c;d]]. */
static Node *array(P *p)
{
	int pos = p->p, brace = p->s[p->p] == '{', n, i, cols = 0, ok;
	Node **kid, *x;
	p->p++;
	ok = items(p, &kid, &n, brace ? "}" : "]", 0);
	x = ok ? mk(p, N_ARRAY, pos, 0) : NULL;
	if (x) {
		x->op = brace ? V_LIST : V_MAT;
		x->kid = kid;
		x->n = x->cols = n;
		x->rows = 1;
		/* a bracket list of bracket rows is a matrix */
		for (i = 0; !brace && i < n && kid[i]->type == N_ARRAY && kid[i]->op == V_MAT
		     && kid[i]->rows == 1 && (!i || kid[i]->cols == cols); i++)
			cols = kid[i]->cols;
		if (!brace && n && i == n && cols) {
			Node **all = calloc(n * cols, sizeof *all);
			if (!all) {
				node_free(x);
				fail(p, E_NOMEM, pos);
				return NULL;
			}
			for (i = 0; i < n * cols; i++) {
				all[i] = kid[i / cols]->kid[i % cols];
				kid[i / cols]->kid[i % cols] = NULL;
			}
			for (i = 0; i < n; i++)
				node_free(kid[i]);
			free(kid);
			x->kid = all;
			x->rows = n;
			x->cols = cols;
			x->n = n * cols;
		}
		return x;
	}
	for (i = 0; i < n; i++)
		node_free(kid[i]);
	free(kid);
	return NULL;
}

static int add_name(P *p, const char *s, int len, int pos)
{
	EngExpr *e = p->e;
	char **nm;
	int *np, i;
	for (i = 0; i < e->nnames; i++)
		if ((int)strlen(e->names[i]) == len && !strncmp(e->names[i], s, len))
			return i;
	nm = realloc(e->names, (i + 1) * sizeof *nm);
	if (nm)
		e->names = nm;
	np = realloc(e->npos, (i + 1) * sizeof *np);
	if (np)
		e->npos = np;
	if (!nm || !np || !(nm[i] = malloc(len + 1)))
		return fail(p, E_NOMEM, pos) - 1;
	memcpy(nm[i], s, len);
	nm[i][len] = 0;
	np[i] = pos;
	return e->nnames++;
}

/* Name: unit, pi, function call or variable; a _b/_o/_d/_h suffix is a radix. */
static Node *name(P *p)
{
	const char *s = p->s + p->p;
	int pos = p->p, len = 0, radix = 0, n, dim;
	double scale;
	const EngFunc *f;
	Node *x;
	Value v;
	if ((n = unit(s, &scale, &dim))) {
		p->p += n;
		v = v_real(scale);
		v.dim = dim;
		return lit(p, pos, v);
	}
	while (idchar(s[len]))
		len++;
	p->p += len;
	if (len > 2 && s[len - 2] == '_' && strchr("bodh", s[len - 1])) {
		radix = s[len - 1] == 'b' ? 2 : s[len - 1] == 'o' ? 8 : s[len - 1] == 'd' ? 10 : 16;
		len -= 2;
	}
	ws(p);
	if (p->s[p->p] == '(' && !radix && (f = eng_func_by_name(s, len))) {
		Node **kid;
		p->p++;
		x = NULL;
		if (items(p, &kid, &n, ")", f->flags & F_BIND) && (n < f->min || n > f->max))
			fail(p, E_ARGS, pos);
		else if (!p->err->code && (x = mk(p, N_CALL, pos, 0))) {
			x->fn = f;
			x->kid = kid;
			x->n = n;
			return x;
		}
		while (n > 0)
			node_free(kid[--n]);
		free(kid);
		return x;
	}
	if (p->s[p->p] == '(' && !radix && !eng_set.implicit_mul) {
		fail(p, E_UNKNOWN, pos);
		return NULL;
	}
	if (len == 2 && (s[0] | 32) == 'p' && (s[1] | 32) == 'i') {
		x = lit(p, pos, v_real(M_PI));
	} else if ((x = mk(p, N_VAR, pos, 0)) && (x->var = add_name(p, s, len, pos)) < 0) {
		node_free(x);
		return NULL;
	}
	return radix ? single(p, N_RADIX, radix, pos, x) : x;
}

static Node *primary(P *p)
{
	int pos, c;
	Node *a, *b;
	ws(p);
	pos = p->p;
	c = p->s[pos];
	p->lastnum = 0;
	if ((a = radix_number(p)) || p->err->code)
		return a;
	if (digit(c) || (c == '.' && digit(p->s[pos + 1])))
		return number(p);
	if (c == '"' || c == '\'')
		return quoted(p);
	if (c == '{' || c == '[')
		return array(p);
	if (idstart(c))
		return name(p);
	if (c != '(') {
		fail(p, !c && p->nest ? E_PAREN : E_SYNTAX, pos);
		return NULL;
	}
	p->p++;
	p->nest++;
	a = expr(p);
	if (a && (eat(p, ";") || eat(p, "@"))) {
		int type = p->s[p->p - 1] == ';' ? N_CPLX : N_POLAR;
		b = expr(p);
		a = pair(p, type, 0, pos, a, b);
	}
	p->nest--;
	if (a && !eat(p, ")")) {
		fail(p, E_PAREN, p->p);
		node_free(a);
		return NULL;
	}
	p->lastnum = 0;
	return a;
}

static Node *postfix(P *p)
{
	Node *x = primary(p), *k;
	int pos, c;
	while (x) {
		pos = p->p;
		c = p->s[pos];
		if (c == '%') {
			p->p++;
			k = single(p, N_CALL, 0, pos, x);
			if (k)
				k->fn = eng_func_by_id(69);
			x = k;
		} else if (at(p, SUP2) || at(p, SUP3)) {
			p->p += 2;
			x = pair(p, N_BIN, OP_POW, pos, x, lit(p, pos, v_real(p->s[pos + 1] == SUP2[1] ? 2 : 3)));
		} else if (at(p, DEG)) {
			p->p += 2;
			x = single(p, N_DEG, 0, pos, x);
		} else if (c == '_' && p->s[pos + 1] && strchr("bodh", p->s[pos + 1]) && !idchar(p->s[pos + 2])) {
			p->p += 2;
			c = p->s[pos + 1];
			x = single(p, N_RADIX, c == 'b' ? 2 : c == 'o' ? 8 : c == 'd' ? 10 : 16, pos, x);
		} else {
			return x;
		}
		p->lastnum = 0;
	}
	return x;
}

static Node *power(P *p)
{
	Node *x = postfix(p);
	int pos;
	if (x && eat(p, "^")) {
		pos = p->p - 1;
		x = pair(p, N_BIN, OP_POW, pos, x, unary(p));
	}
	return x;
}

static Node *unary(P *p)
{
	int pos, op;
	Node *x;
	ws(p);
	pos = p->p;
	op = at(p, "-") ? OP_NEG : at(p, "+") ? OP_POS : at(p, "~") ? OP_NOT : -1;
	if (++p->depth > MAXDEPTH) {
		fail(p, E_SYNTAX, pos);
		return NULL;
	}
	if (op < 0) {
		x = power(p);
	} else {
		p->p++;
		x = single(p, N_UN, op, pos, unary(p));
	}
	p->depth--;
	return x;
}

/* Does an operand start here (for implicit multiplication)? */
static int operand_next(P *p)
{
	char c = p->s[p->p];
	return idstart(c) || c == '(' || c == '{' || c == '[' ||
	       (!p->lastnum && (digit(c) || (c == '.' && digit(p->s[p->p + 1]))));
}

static Node *term(P *p)
{
	Node *x = unary(p);
	int pos;
	while (x) {
		ws(p);
		pos = p->p;
		if (eat(p, "*"))
			x = pair(p, N_BIN, OP_MUL, pos, x, unary(p));
		else if (eat(p, "/"))
			x = pair(p, N_BIN, OP_DIV, pos, x, unary(p));
		else if (eng_set.implicit_mul && operand_next(p))
			x = pair(p, N_BIN, OP_MUL, pos, x, unary(p));
		else
			break;
	}
	return x;
}

/* Left-associative binary level: ops are text/op pairs tried in order. */
static Node *level(P *p, Node *(*next)(P *), const char *const *ops, const int *code)
{
	Node *x = next(p);
	int i, pos;
	while (x) {
		ws(p);
		pos = p->p;
		for (i = 0; ops[i] && !at(p, ops[i]); i++)
			;
		if (!ops[i] || code[i] < 0)
			break;
		p->p += strlen(ops[i]);
		x = pair(p, N_BIN, code[i], pos, x, next(p));
	}
	return x;
}

static Node *sum(P *p)
{
	static const char *const ops[] = { "+", "-", NULL };
	static const int code[] = { OP_ADD, OP_SUB };
	return level(p, term, ops, code);
}

static Node *shift(P *p)
{
	static const char *const ops[] = { "<<", ">>", NULL };
	static const int code[] = { OP_SL, OP_SR };
	return level(p, sum, ops, code);
}

static Node *compare(P *p)
{
	static const char *const ops[] = { "==", "<>", "!=", "<=", ">=", "<<", ">>", "<", ">", NULL };
	static const int code[] = { OP_EQ, OP_NEQ, OP_NEQ, OP_LE, OP_GE, -1, -1, OP_LT, OP_GT };
	return level(p, shift, ops, code);
}

static Node *expr(P *p)
{
	Node *x;
	int pos;
	if (++p->depth > MAXDEPTH) {
		fail(p, E_SYNTAX, p->p);
		return NULL;
	}
	x = compare(p);
	ws(p);
	pos = p->p;
	if (x && at(p, "=") && !at(p, "==")) {
		p->p++;
		x = pair(p, N_BIN, OP_EQUATE, pos, x, compare(p));
	}
	p->depth--;
	return x;
}

void eng_free(EngExpr *e)
{
	int i;
	if (!e)
		return;
	for (i = 0; i < e->nstmt; i++)
		node_free(e->stmt[i]);
	for (i = 0; i < e->nnames; i++)
		free(e->names[i]);
	free(e->stmt);
	free(e->names);
	free(e->npos);
	free(e);
}

int eng_parse(const char *src, EngExpr **out, EngErr *err)
{
	P p = { src, 0, 0, 0, 0, 0, NULL, err };
	Node *x, **st;
	err->code = 0;
	err->pos = -1;
	*out = NULL;
	if (!(p.e = calloc(1, sizeof *p.e)))
		return err->code = E_NOMEM;
	for (;;) {
		ws(&p);
		if (src[p.p] == '\n') {
			p.p++;
			continue;
		}
		if (!src[p.p])
			break;
		if (!(x = expr(&p))) {
			fail(&p, E_SYNTAX, p.p);
			break;
		}
		if (!(st = realloc(p.e->stmt, (p.e->nstmt + 1) * sizeof *st))) {
			node_free(x);
			fail(&p, E_NOMEM, p.p);
			break;
		}
		p.e->stmt = st;
		st[p.e->nstmt++] = x;
		ws(&p);
		if (src[p.p] && src[p.p] != '\n') {
			fail(&p, src[p.p] == ')' ? E_PAREN : E_SYNTAX, p.p);
			break;
		}
	}
	if (!err->code && !p.e->nstmt)
		fail(&p, E_SYNTAX, 0);
	if (err->code) {
		eng_free(p.e);
		return err->code;
	}
	*out = p.e;
	return 0;
}

int eng_var_count(const EngExpr *e)
{
	return e->nnames;
}

const char *eng_var_name(const EngExpr *e, int i)
{
	return e->names[i];
}

int eng_var_pos(const EngExpr *e, int i)
{
	return e->npos[i];
}
