/* engine.h - public API of the calculator engine core.
 *
 * Text is UTF-8 everywhere; positions are byte offsets into the source
 * (the JNI layer turns them into UTF-16 indices). Values own their memory:
 * every Value filled by the engine must be released with v_free. */
#ifndef ENGINE_H
#define ENGINE_H

#include <stddef.h>

/* Error codes; 0 is success. eng_errmsg gives the text. */
enum {
	E_OK, E_SYNTAX, E_PAREN, E_DIV0, E_DOMAIN, E_UNKNOWN, E_ARGS, E_UNITS,
	E_TYPE, E_OVERFLOW, E_NOTAVAIL, E_NOMEM,
	E_COUNT,
	E_DECLINE = 100 /* a module hook does not handle these operands */
};

typedef struct {
	int code;
	int pos; /* byte offset of the offending character, -1 if none */
} EngErr;

const char *eng_errmsg(int code);

/* ---- values ---- */

enum { V_REAL, V_CPLX, V_STR, V_DATE, V_LIST, V_MAT };
enum { H_NONE, H_FRAC }; /* display hint: show as a fraction */

typedef struct Value {
	unsigned char kind;
	unsigned char hint;  /* H_* */
	unsigned char radix; /* 0 or 10 decimal, 2, 8, 16: integer display hint */
	unsigned char polar; /* complex: display as (r@angle) */
	signed char dim;     /* length power: 1 length (inch), 2 area (in²), 3 volume (in³) */
	double re, im;       /* number; V_DATE: days since 1970-01-01 in re */
	char *str;           /* V_STR text (UTF-8, owned) */
	int rows, cols;      /* V_LIST: 1 x n, V_MAT: rows x cols */
	struct Value *item;  /* rows*cols items, row-major, owned */
} Value;

Value v_real(double x);
Value v_cplx(double re, double im);
Value v_date(double days);
int v_str(Value *v, const char *s, size_t len);           /* copies s */
int v_array(Value *v, int kind, int rows, int cols);      /* items are real 0 */
int v_copy(Value *dst, const Value *src);                 /* deep copy */
void v_free(Value *v);                                    /* leaves a real 0 */
int v_is_num(const Value *v);                             /* V_REAL or V_CPLX */

/* ---- text buffer ---- */

typedef struct {
	char *s;
	size_t n, cap;
	int oom;
} Buf;

void buf_add(Buf *b, const char *s, size_t n);
void buf_puts(Buf *b, const char *s);
char *buf_take(Buf *b); /* NUL-terminated malloc'd text, never NULL */

/* ---- settings ---- */

typedef struct {
	unsigned char degrees;      /* angles in degrees, else radians */
	unsigned char implicit_mul; /* 2pi, 3sqrt(4), 2(3) */
	unsigned char complex_ok;   /* sqrt(-1) etc. give complex results */
} EngSettings;

extern EngSettings eng_set;  /* in effect */
extern EngSettings eng_orig; /* restored by eng_restore */
void eng_init(void);
void eng_restore(void);
double eng_to_rad(double x);   /* angle in the current unit to radians */
double eng_from_rad(double x); /* radians to the current unit */
/* sine and cosine of an angle in the current unit, exact at multiples of
 * 30 and 45 degrees in degree mode */
void eng_sincos(double a, double *s, double *c);

/* ---- expressions ---- */

typedef struct EngExpr EngExpr;
typedef struct EngCtx EngCtx;

/* Variable lookup: fill *out with a copy of the value of name, return 0,
 * or return an error code (E_UNKNOWN for an unknown name). */
typedef int (*EngLookup)(void *ud, const char *name, Value *out);

/* Parses src (statements separated by LF; the value is the last one's). */
int eng_parse(const char *src, EngExpr **out, EngErr *err);
void eng_free(EngExpr *e);
/* Distinct variable names the expression reads, in order of first use;
 * function names, units and pi are not variables. */
int eng_var_count(const EngExpr *e);
const char *eng_var_name(const EngExpr *e, int i);
int eng_var_pos(const EngExpr *e, int i); /* byte offset of the first use */
int eng_eval(const EngExpr *e, EngLookup lookup, void *ud, Value *res, EngErr *err);
/* Parse and evaluate in one step; lookup may be NULL. */
int eng_evaluate(const char *src, EngLookup lookup, void *ud, Value *res, EngErr *err);
/* Reads a printed value back (eng_evaluate without variables). */
int eng_read(const char *text, Value *v);

/* ---- operators (MathOpId ordinals) ---- */

enum {
	OP_NEG, OP_POS, OP_NOT, OP_LNOT, OP_POW, OP_MUL, OP_DIV, OP_PCT, OP_ADD,
	OP_SUB, OP_SL, OP_SR, OP_EQ, OP_NEQ, OP_LE, OP_LT, OP_GE, OP_GT, OP_LAND,
	OP_LOR, OP_LXOR, OP_LP, OP_RP, OP_ARGSEP, OP_EQUATE, OP_FRAC, OP_DONE
};

/* Operators on evaluated values; the core does numbers and dates and asks
 * the modules' hooks for anything else. */
int eng_binop(int op, const Value *a, const Value *b, Value *res);
int eng_unop(int op, const Value *a, Value *res);

/* ---- functions ---- */

/* A function gets its evaluated arguments (or none with F_LAZY; they stay
 * the caller's) and fills *res; it returns 0 or an error code. */
typedef int (*EngFn)(EngCtx *c, Value *res, Value *arg, int n);

enum {
	F_LAZY = 1,    /* arguments are not evaluated: use eng_arg */
	F_UNITS = 2,   /* result keeps the length dimension of arg 0 */
	F_DIMOK = 4,   /* the function checks dimensions itself */
	F_HINT = 8,    /* result keeps the display hints of arg 0 */
	F_STRUCT = 16, /* takes any kind; else lists/matrices are mapped element
	                  by element and strings/dates are refused */
	F_CPLX = 32,   /* takes complex arguments */
	F_BIND = 64    /* with F_LAZY: a bare name as the second argument binds that
	                  variable and is passed as its name in text; it is not read */
};

typedef struct {
	const char *name; /* NULL: reachable by id only (RPN) */
	short id;         /* FuncId ordinal, -1 none */
	signed char min, max;
	unsigned char flags;
	EngFn fn;
} EngFunc;

/* Inside an EngFn: */
const EngFunc *eng_ctx_func(EngCtx *c);
int eng_arg(EngCtx *c, int i, Value *out);          /* evaluates argument i */
const char *eng_arg_name(EngCtx *c, int i);         /* bare variable name, or NULL */
int eng_ctx_lookup(EngCtx *c, const char *name, Value *out);

const EngFunc *eng_func_by_name(const char *name, size_t len); /* ASCII case-insensitive */
const EngFunc *eng_func_by_id(int id);
/* Calls f on evaluated arguments (used by RPN). */
int eng_call(const EngFunc *f, Value *arg, int n, Value *res);

/* ---- printing ---- */

/* Display spec: the 11 ints of ReprintValue/ExecuteRPN, -1 = unspecified. */
typedef struct {
	int style;   /* number mode: 100 normal, 200 fraction, 300 complex, 400 integer,
	                500 measurement, 600 scientific, 700 engineering */
	int prec;    /* default precision (used when dec is -1) */
	int dec;     /* 1 float, 2..12 = 0..10 decimal places */
	int frac;    /* 1 exact, 2..4 up to 1..3 digit denominators, 5..12 fixed 2,4,8,16,32,64,10,100 */
	int feetin;  /* inch fraction 1..7 = 1/64 .. 1/1, 8 decimal inches */
	int real;    /* 0 digit grouping, 1 none */
	int integer; /* word size of negative non-decimal integers: 1..4 = 8,16,32,64 bits */
	int cplx;    /* 1 as computed, 2 rectangular, 3 polar */
	int length;  /* 1 inches, 2 feet and inches, 3 decimal feet */
	int area;    /* 1 in², 2 in² below 1 ft², 3 ft² */
	int volume;  /* 1 in³, 2 in³ below 1 ft³, 3 ft³ */
	int narrow, truncate; /* table flags of ReprintValue; truncate 0: lists and
	                         matrices as table text (rows by LF, columns by ';') */
} EngFmt;

void eng_fmt_fix(EngFmt *f); /* replaces -1/0 by the defaults */
/* Full precision, engine-readable, one line; malloc'd, never NULL. */
char *eng_print(const Value *v);
/* Display text by spec; malloc'd, never NULL. */
char *eng_format(const Value *v, const EngFmt *f);
/* Appends v; f NULL = full precision, else a spec fixed by eng_fmt_fix. */
void eng_put(Buf *b, const Value *v, const EngFmt *f);

/* ---- modules ---- */

/* Each feature file defines one module; registry.c lists them. Hooks may be
 * NULL and return E_DECLINE for operands they do not handle. */
typedef struct {
	const EngFunc *funcs; /* ends with an entry whose fn is NULL */
	int (*binop)(int op, const Value *a, const Value *b, Value *res);
	int (*unop)(int op, const Value *a, Value *res);
	int (*print)(Buf *b, const Value *v, const EngFmt *f); /* f NULL = full */
} EngModule;

extern const EngModule *const eng_modules[]; /* NULL-terminated */
extern const EngModule eng_core_module, eng_matrix_module, eng_stats_module,
	eng_complex_module, eng_prog_module, eng_calculus_module,
	eng_tmpl_module; /* if, today, ddays (solve.c) */

/* ---- templates (solve.c); the texts are malloc'd, never NULL ---- */

/* Table text (rows by LF or blanks, columns by ';') to a matrix; nc is the
 * column rule: 1, 2 exactly; 4 at least two; any other, rows alike. */
int eng_read_table(const char *text, int nc, Value *out);
char *eng_table_text(const char *text, int nc); /* ParseUserTable */
char *eng_vars_text(const char *expr);          /* GetVars */
char *eng_solve_text(const char *input, int trig, int cal, int units); /* Solve */

#endif
