/* ast.h - expression tree shared by the parser and the evaluator (private). */
#ifndef AST_H
#define AST_H

#include "engine.h"

enum {
	N_LIT,   /* val */
	N_VAR,   /* var = name index */
	N_CALL,  /* fn(kid...) */
	N_UN,    /* op kid[0] */
	N_BIN,   /* kid[0] op kid[1] */
	N_ARRAY, /* op = V_LIST or V_MAT, rows x cols kids */
	N_CPLX,  /* (kid[0]; kid[1]) */
	N_POLAR, /* (kid[0] @ kid[1]) */
	N_DEG,   /* kid[0]° */
	N_RADIX  /* kid[0]_b/_o/_d/_h, op = radix */
};

typedef struct Node {
	unsigned char type, op;
	int pos, n, rows, cols, var;
	const EngFunc *fn;
	Value val;
	struct Node **kid;
} Node;

struct EngExpr {
	Node **stmt;
	int nstmt;
	char **names;
	int *npos;
	int nnames;
};

struct EngCtx {
	const EngExpr *e;
	const Node *node;   /* call being evaluated */
	const EngFunc *fn;  /* function being called */
	EngLookup lookup;
	void *ud;
	EngErr *err;
};

Node *node_new(int type, int pos, int n);
void node_free(Node *n);
int eng_eval_node(EngCtx *c, const Node *n, Value *res);

#endif
