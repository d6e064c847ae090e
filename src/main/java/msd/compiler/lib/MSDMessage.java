/*
 * Turns a UML message into a fragment that knows its sender and receiver lifelines, its name,
 * return type, argument values and argument types, and compares messages for matching and
 * unification. Construction resolves both ends against a supplied lifeline list, falling back to
 * new lifelines, and then fills the covered lines. equals and localUniEquals compare signatures,
 * while checkUnificationWith tests a lower message against one from the enclosing level. unifyWith
 * then lets a message whose end is a STAB lifeline take that end, in place, from the upper
 * message.
 */
package msd.compiler.lib;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.Lifeline;
import org.eclipse.uml2.uml.Message;
import org.eclipse.uml2.uml.MessageOccurrenceSpecification;
import org.eclipse.uml2.uml.MessageSort;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.ParameterDirectionKind;
import org.eclipse.uml2.uml.ValueSpecification;

public class MSDMessage extends MSDInteractionFragment {
	
	// Representation
	// 1. Message is a list of arguments.
	// 2. Message has an end which represents the sender of the message.
	// 3. Message has a beginning which represents the receiver.
	
	private boolean isConstructor;
	private MSDLifeline sender;
	private MSDLifeline receiver;
	private MessageOccurrenceSpecification sendPoint;
	private MessageOccurrenceSpecification receivePoint;
	private String returnType;
	private ArrayList<MUSDArgument> arguments;
	private ArrayList<String> argumentTypes;

	/**
	 * Each end is the first lifeline its occurrence covers. A create message keeps its own name
	 * and returns the receiver's represented type, so a constructor returns what it creates; any
	 * other message takes the name of its signature operation, whose return type stays null (void)
	 * without a typed return result.
	 */
	public MSDMessage(Message mes, ArrayList<MSDLifeline> lifeLines) {

		// Set generic properties
		isImmediate = false;
		sendPoint = (MessageOccurrenceSpecification) mes.getSendEvent();
		receivePoint = (MessageOccurrenceSpecification) mes.getReceiveEvent();
		sender = getLifeline(sendPoint.getCovereds().get(0), lifeLines);
		receiver = getLifeline(receivePoint.getCovereds().get(0), lifeLines);
		arguments = initArguments(mes.getArguments());
		type = MSDInteractionFragmentType.MESSAGE;
		// Runs only after sender and receiver are set, because it reads both.
		initCoverdsLifeLines();
		
		// Constructor message
		if (mes.getMessageSort() == MessageSort.CREATE_MESSAGE_LITERAL) {
			name = mes.getName();
			isConstructor = true;
			returnType = receiver.getRepresentsType();
			// Each owned element of the message is cast to a value specification to read its type.
			argumentTypes = initArgumentsTypes(mes.getOwnedElements());
		} else { // Non-Constructor message
			isConstructor = false;
			Operation operation = (Operation) mes.getSignature();
			name = operation.getName();
			
			if (operation.getReturnResult() != null && operation.getReturnResult().getType() != null) {
				returnType = operation.getReturnResult().getType().getName();
			}
			
			argumentTypes = initArgumentsTypes(operation);
		}
	}
	
	/**
	 * Matches the raw lifeline name against MSDLifeline names, which are trimmed and may fall back
	 * to the represented element's name; with no match a fresh MSDLifeline is built instead of one
	 * from the list.
	 */
	private MSDLifeline getLifeline(Lifeline line, ArrayList<MSDLifeline> lifeLines) {
		String name = line.getName();
		for (MSDLifeline msdLine : lifeLines) {
			if (msdLine.getName().equals(name)) {
				return msdLine;
			}
		}
		
		return new MSDLifeline(line);
	}
	
	/**
	 * An untyped value takes the type its kind implies, e.g. a LiteralInteger gives int and an
	 * unrecognised kind gives var.
	 */
	private ArrayList<String> initArgumentsTypes(EList list) {
		ArrayList<String> arr = new ArrayList<String>();
		for (Iterator it = list.iterator(); it.hasNext();) {
			ValueSpecification val = (ValueSpecification) it.next();
			if (val.getType() != null) {
				arr.add(val.getType().getName());
			} else { // No type set: derive it from the kind of value specification
				arr.add(MUSDArgument.getValueSpecificationType(val));
			}
		}
		return arr;
	}
	
	/**
	 * Return parameters are skipped, so an operation with two in-parameters and a return yields
	 * two type names in parameter order.
	 */
	private ArrayList<String> initArgumentsTypes(Operation operation)
	{
		ArrayList<String> arr = new ArrayList<String>();
		for (Iterator it = operation.getOwnedParameters().iterator(); it.hasNext();)
		{
			Parameter par = (Parameter) it.next();
			if (par.getDirection() != ParameterDirectionKind.RETURN_LITERAL) {
			arr.add(par.getType().getName());
			}
		}
		return arr;
		
	}
	
	
	
	private ArrayList<MUSDArgument> initArguments(EList args) {
		Iterator it = args.iterator();
		ArrayList<MUSDArgument> arr = new ArrayList<MUSDArgument>();
		
		while (it.hasNext()) {
			arr.add(new MUSDArgument((ValueSpecification) it.next()));
		}
		
		return arr;
	}
	
	/**
	 * Null stands for void: two nulls match, and one null against a name does not.
	 */
	private boolean returnTypeEqual(String otherReturnType) {
		// Return type may be null (void)
		if ((this.returnType == null) && 
			(otherReturnType == null)) {
			return true;
		}
		
		if ((this.returnType == null) &&
			(otherReturnType != null))
		{
			return false;
		}
		
		if ((otherReturnType == null) &&
			(this.returnType != null))
		{
			return false;
		}
		
		return returnType.equals(otherReturnType);
	}
	
	/**
	 * Lists match only when they have the same size and equal names at every position.
	 */
	private boolean paramsTypeEqual(ArrayList<String> otherArgumentTypes) {
		if (this.argumentTypes.size() != otherArgumentTypes.size())
			return false;
		
		Iterator<String> it1 = this.argumentTypes.iterator();
		Iterator<String> it2 = otherArgumentTypes.iterator();

		while (it1.hasNext()) {
			String arg1 = it1.next();
			String arg2 = it2.next();
			if (!arg1.equals(arg2))
				return false;
		}
		
		return true;
	}
	
	/**
	 * Symbolic pairs always pass; an exact argument must face an exact one that is equal by
	 * MUSDArgument.equals. For example, (symbolic, symbolic) passes, while (exact, symbolic)
	 * fails.
	 */
	private boolean exactParamsValueEqual(ArrayList<MUSDArgument> otherArguments) {
		if (this.arguments.size() != otherArguments.size())
			return false;
		
		Iterator<MUSDArgument> it1 = this.arguments.iterator();
		Iterator<MUSDArgument> it2 = otherArguments.iterator();

		while (it1.hasNext()) {
			MUSDArgument arg1 = it1.next();
			MUSDArgument arg2 = it2.next();
			
			if (arg1.isExact() || arg2.isExact()) {
				if (arg1.isExact() && !arg2.isExact())
					return false; 
				if (arg2.isExact() && !arg1.isExact()) 
					return false;
				if (!arg1.equals(arg2))
					return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Sender comes first, and the receiver is added only if it differs by MSDLifeline.equals, so a
	 * self-message covers one line.
	 */
	private void initCoverdsLifeLines() {
		coveredLifeLines = new ArrayList<MSDLifeline>();
		coveredLifeLines.add(sender);
		if (!sender.equals(receiver)){
			coveredLifeLines.add(receiver);
		}
	}
	
	/**
	 * Ends are compared by represented type, not by lifeline name, so messages between different
	 * instances of the same types can be equal.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof MSDMessage)) return false;
		MSDMessage mes = (MSDMessage) o;
		
		if (this.name.equals(mes.name) && 
			this.sender.getRepresentsType().equals(mes.sender.getRepresentsType()) &&
			this.receiver.getRepresentsType().equals(mes.receiver.getRepresentsType()) &&
			this.isConstructor == mes.isConstructor &&
			returnTypeEqual(mes.returnType) && 
			paramsTypeEqual(mes.getArgumentsTypes()) && 
			exactParamsValueEqual(mes.getArguments())
			) {
			return true;
		} else {
			return false;
		}
	}
	
	public ArrayList<MUSDArgument> getArguments() { return arguments; }
	
	public ArrayList<String> getArgumentsTypes() { return argumentTypes; }
	
	public MessageOccurrenceSpecification getSendPoint() { return sendPoint; }
	
	public MessageOccurrenceSpecification getReceivePoint() { return receivePoint; }
	
	public MSDLifeline getSender() { return sender; }
	
	public MSDLifeline getReciever() { return receiver; }
	
	public String getReturnType() { return returnType; }
	
	public boolean hasArguments() { return !arguments.isEmpty(); }
	
	public boolean isConstructor() { return isConstructor; }
	
	/**
	 * Hashing on the name alone agrees with equals, which requires equal names.
	 */
	public int hashCode() { return name.hashCode(); }
	
	// =======================
	// Unification
	// =======================
	
	public static boolean isRelevantMessage(Message mes) {
		// Reply and asynchronous signal messages are excluded, and every other sort counts as
		// relevant.
		int sort = mes.getMessageSort().getValue();
		if (sort == MessageSort.REPLY_LITERAL.getValue() || 
			sort == MessageSort.ASYNCH_SIGNAL_LITERAL.getValue()) 
			return false;
		return true;
	}
	
	/**
	 * Tests this lower-level message against upMes from the enclosing level, where line is the
	 * decomposed lifeline there. Unlike equals, an exact argument here may refine a symbolic one
	 * above. Each end passes if it is STAB, if the upper end has the decomposed line's type, or if
	 * both ends share a type.
	 */
	public boolean checkUnificationWith(MSDMessage upMes, Lifeline line) {
		if (this.name.equals(upMes.name) && 
			this.isConstructor == upMes.isConstructor &&
			returnTypeEqual(upMes.returnType) && 
			paramsTypeEqual(upMes.getArgumentsTypes()) &&
			exactParamsValueUnificationEqual(upMes.getArguments()) &&
			checkUnifiedTypes(this.sender, upMes.sender, line) &&
			checkUnifiedTypes(this.receiver, upMes.receiver, line)
			) {
			return true;
		} else {
			return false;
		}
	}
	
	private boolean checkUnifiedTypes(MSDLifeline downLine, MSDLifeline upLine, Lifeline line) {
		if (downLine.isStab()) {
			return true;
		}
		// Reads the decomposed line's represented type as an MSDLifeline, so line must represent a
		// typed element.
		MSDLifeline msdLine = new MSDLifeline(line);
		if (upLine.getRepresentsType().equals(msdLine.getRepresentsType())) {
			return true;
		}
		
		return (upLine.getRepresentsType().equals(downLine.getRepresentsType()));
	}
	
	/**
	 * Asymmetric: an exact lower argument may stand under a symbolic upper one, but an exact upper
	 * argument needs an equal exact lower argument.
	 */
	private boolean exactParamsValueUnificationEqual(ArrayList<MUSDArgument> upArgs) {
		if (this.arguments.size() != upArgs.size())
			return false;
		
		Iterator<MUSDArgument> it1 = this.arguments.iterator();
		Iterator<MUSDArgument> it2 = upArgs.iterator();

		while (it1.hasNext()) {
			MUSDArgument downArg = it1.next();
			MUSDArgument upArg = it2.next();
			
			if (downArg.isExact() || upArg.isExact()) {
				// Check this semantics
				if (downArg.isExact() && !upArg.isExact()) 
					continue; 
				if (upArg.isExact() && !downArg.isExact()) 
					return false;
				if (!downArg.equals(upArg))
					return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Only STAB ends take the up message's events and lifelines; a STAB receiver also takes its
	 * constructor flag, return type and argument types.
	 */
	public void unifyWith(MSDMessage upMes) {

		// Captured before receiver is overwritten below, since afterwards receiver.isStab() would
		// report the upper message's receiver.
		boolean receiverIsStab = receiver.isStab();
		sendPoint         = sender.isStab() ? upMes.sendPoint     : this.sendPoint;
		receivePoint      = receiver.isStab() ? upMes.receivePoint : this.receivePoint;
		sender            = sender.isStab() ? upMes.sender        : this.sender;
		receiver          = receiver.isStab() ? upMes.receiver     : this.receiver;
		// Rebuilt after the ends change, so the covered lines list the new sender and receiver.
		initCoverdsLifeLines();
		isConstructor     = receiverIsStab ? upMes.isConstructor : this.isConstructor; 
		returnType        = receiverIsStab ? upMes.returnType    : this.returnType; 
		argumentTypes     = receiverIsStab ? upMes.argumentTypes : this.argumentTypes;
	}
	
	/**
	 * Keeps unifying while either end is STAB, taking messages from the front of sideList first
	 * and only then from upList. Each message it uses is removed from the caller's list. For
	 * example, with a STAB sender and one side message, that message supplies the sender, and
	 * recursion stops once neither end is STAB. If both lists run out while an end is still STAB,
	 * upList.get(0) throws.
	 */
	public void unifyWith(ArrayList<MSDMessage> upList, ArrayList<MSDMessage> sideList) {
		if (!sender.isStab() && !receiver.isStab()) {
			return;
		} else {
			if (!sideList.isEmpty()) {
				this.unifyWith(sideList.get(0));
				sideList.remove(0);
				unifyWith(upList, sideList);
			} else {
				this.unifyWith(upList.get(0));
				upList.remove(0);
				unifyWith(upList, sideList);
			}
		}
	}
	
	/**
	 * Compares the signature only (name, constructor flag, return type and parameter types),
	 * ignoring ends and argument values.
	 */
	public boolean localUniEquals(MSDMessage mes) {
		if (this.name.equals(mes.name) && 
				this.isConstructor == mes.isConstructor &&
				returnTypeEqual(mes.returnType) && 
				paramsTypeEqual(mes.getArgumentsTypes())
				) {
				return true;
			} else {
				return false;
			}
	}

	public String toString() { return name; }
}
