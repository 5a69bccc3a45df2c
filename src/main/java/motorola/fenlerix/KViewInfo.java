package motorola.fenlerix;

class KViewInfo
{
	int nStart;		//used as the row start id of the left dict items at left panel
	int nEnd;		//used as the row end id of the left dict items  at left panel
	int nWidth;     //used as the max row width which span all items at left panel
	int nLine;		//used as the total rows of all the left dict items  at left panel
}
