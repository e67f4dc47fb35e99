-- Source of assets/database.sqlite, which the build makes with: sqlite3 database.sqlite < database.sql
-- The app adds the favorite column and the globals table itself on first run.
CREATE TABLE tmps (permalink TEXT, title TEXT, description TEXT, examples TEXT, category_id INTEGER,
  hasGlobals INTEGER, source TEXT, position INTEGER, sharecode INTEGER, sharetmp INTEGER,
  created_at TEXT, updated_at TEXT, itemvals TEXT, knownflags TEXT);

INSERT INTO tmps VALUES ('5334e07b8a', 'Calculator',
  '!!Calculator!!\nType an expression with the keypads and press = to work it out. The result replaces the expression: an operator key then carries on from it as last, a digit starts a new expression. Clear empties the line; tap the line to move the caret.\n!!Keypads!!\nThe tabs switch between 123 (digits and arithmetic), Advanced, Functions and History. More on the Functions keypad lists every operator and picks which keypad Functions shows: trigonometric, hyperbolic and others.\n!!History and memory!!\nHistory lists each expression and its result, newest first; tap one to insert it, or press last to insert the previous result by name. Memory has 10 slots: Store keeps the value shown in a slot, and tapping the slot inserts it.\n!!RPN!!\nWith Input Mode set to RPN, numbers go on a stack: ENTER pushes the number, an operator works on the top entries, swap exchanges the top two and drop removes the top one. Switching the mode clears history and memory.\n!!Settings!!\nSettings choose the input mode, the keyboard (decimal, fraction, or feet and inches), how results show (decimal places, fractions, feet and inches, digit grouping), degrees or radians, and the separators (1,234.5 or 1.234,5). Back on the calculator the last result shows in the new format.\n!!Templates!!\n{iphone_begin}Templates in the menu opens the list of forms that work out a whole calculation from a few values; Calculator in that list comes back here.{iphone_end}{ipad_begin}On a large screen held sideways the list of templates sits beside the keypads; Calculator in that list comes back here.{ipad_end}',
  '!!Arithmetic!!\n12+3*4 = 24\n2^3^2 = 512 (powers work right to left)\n50+10% = 55\n2pi = 6.28318530717959\n!!Functions!!\nsqrt(16) = 4\nsin(30) = 0.5 with Trig Mode in degrees\nround(2.345;2) = 2.35 (arguments are separated by ;)\n!!Results and bases!!\n10 = then last*2 = 20\n(5+5)_b = 1010_b\nFF_h+1 = 100_h\n!!Fractions, feet and inches, dates!!\n3&1⁄2+1⁄4 = 3&3⁄4\n5''3"+7" = 5''10"\n12ft*10ft = 120ft²\n''03/15/2024''+30 = ''04/14/2024''',
  6, 0, 'calculator', 0, 0, 0, '2012-01-01 00:00:00', '2012-01-01 00:00:00', '', '');

-- Bundled templates. The source is template language with literal \n between lines.
INSERT INTO tmps VALUES ('6727b3884c', 'Loan payment',
  '!!Loan payment!!\nEnter the amount, the yearly interest rate and the number of years; the monthly payment follows. Enter a payment instead to see how much you can borrow for it.',
  '!!Examples!!\n200,000 at 6.5% for 30 years: 1,264.14 a month\nA payment of 1,000 at 6.5% for 30 years borrows 158,210.82',
  2, 0, '# Loan payment\nLoan:Separator\nLoan amount:Number amount default:200000 decimals:2\nInterest rate %:Number rate default:6.5\nYears:Number years default:30\nResult:Separator\nMonthly payment:Number payment decimals:2 = payment = amount*(rate/1200)/(1-(1+rate/1200)^(-12*years))\nonEnter: amount, payment\nvalidate: if(rate<=0; "Rate must be above 0"; "")',
  10, 0, 0, '2012-01-01 00:00:00', '2012-01-01 00:00:00', '', '');
INSERT INTO tmps VALUES ('805aa647a5', 'Days between dates',
  '!!Days between dates!!\nPick two dates to count the days from the first to the second. Day count 30/360 counts every month as 30 days, as many interest calculations do.',
  '!!Examples!!\nJanuary 31 to March 1, 2024: 30 days actual, 31 days 30/360',
  1, 0, '# Days between dates\nFrom:Date start\nTo:Date end\nDay count:List calMode items:Actual;0;30/360;1 default:0\nDays:Number days decimals:0 readonly = ddays(start; end)',
  20, 0, 0, '2012-01-01 00:00:00', '2012-01-01 00:00:00', '', '');
INSERT INTO tmps VALUES ('d32deb9db1', 'Bill split',
  '!!Bill split!!\nEnter the bill, how good the service was and how many people pay; each share includes the tip. The restaurant name is kept when you clear the template.',
  '!!Examples!!\nA bill of 80 with good service (15%) for 2 people: 46.00 each',
  12, 0, '# Bill split\nRestaurant:String place noclear noemail\nBill:Number bill default:80 decimals:2\nService:List tip items:"Very good;20;Good;15;Poor;10" default:15\nPeople:Number people default:2 decimals:0\nEach pays:Number each decimals:2 readonly = bill*(1+tip/100)/people\n:Equation rule readonly default:"each = bill × (1 + tip%) ÷ people"\nvalidate: if(people<1; "At least one person"; "")',
  30, 0, 0, '2012-01-01 00:00:00', '2012-01-01 00:00:00', '', '');
INSERT INTO tmps VALUES ('31fda693db', 'Floor area',
  '!!Floor area!!\nEnter the length and width of the main room in feet and inches, and one line of length;width in feet for each other room. The total adds them up in square feet.',
  '!!Examples!!\nA room of 12''6" by 10'' is 125 ft²\nOther rooms 12;10 and 9;8.5 add 196.5 ft²',
  5, 0, '# Floor area\nuseUnits\nMain room:Separator\nLength:Number len mode:Measurement default:12''6"\nWidth:Number wid mode:Measurement default:10''\nArea:Number area mode:Measurement readonly = len*wid\nOther rooms:Separator\nRooms (length;width ft):Table rooms columns:2 default:"12;10 9;8.5"\nTheir area ft^2:Number others decimals:1 readonly = sumXY(rooms)\nAll rooms ft^2:Number total decimals:1 readonly = len*wid/ft^2 + sumXY(rooms)',
  40, 0, 0, '2012-01-01 00:00:00', '2012-01-01 00:00:00', '', '');
INSERT INTO tmps VALUES ('9149edb85e', 'Currency converter',
  '!!Currency converter!!\nConverts US dollars to euros at the latest exchange rate, or euros back to dollars when you enter euros. Tap refresh to fetch the current rates; the bank fee is shown in euros.',
  '!!Examples!!\n100 US dollars at 0.92 euros per dollar: 92.00 euros, fee 1.38',
  10, 1, '# Currency converter\nUS dollars:Number usd default:100 decimals:2\nEuros:Number eur decimals:2 chain:fee = eur = usd*gv_EURpD\n:Number feepct hidden default:1.5\nBank fee (euros):Number fee decimals:2 readonly nobutton = eur*feepct/100\nRates of:Date ratedate readonly noemail = gv_CurrExRatesDate\nonEnter: usd, eur, fee',
  50, 0, 0, '2012-01-01 00:00:00', '2012-01-01 00:00:00', '', '');
